/*
 * Server entity for font settings: five integer sizes from extra small to extra large, plus the
 * current font's name, PostScript name and path.
 */
package com.alnolia.model.profile.complete;

public class ProfileCompleteFontOption extends ProfileCompleteItem {

    public int fontSizeLarge;
    public int fontSizeMedium;
    public int fontSizeSmall;
    public int fontSizeXLarge;
    public int fontSizeXSmall;
    public String currentFontName;
    public String currentFontPostscriptName;
    public String currentFontPath;

}
