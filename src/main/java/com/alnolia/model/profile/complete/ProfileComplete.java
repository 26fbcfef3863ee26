/*
 * Builds a new profile from a default JSON asset bundled with the app. The asset is parsed with
 * the shared Gson into a ProfileComplete, and the requested name and language code are then
 * written onto its nested profileDto entry. getDefaultFontOptions runs the same path with an empty
 * request and returns only the fontOptionDto entry.
 */
package com.alnolia.model.profile.complete;

import android.content.Context;

import com.alnolia.model.DataItem;
import com.alnolia.model.profile.Profile;
import com.alnolia.model.profile.ProfileToCreate;
import com.alnolia.utilities.ICVLog;
import com.alnolia.utilities.Utility;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;

public class ProfileComplete extends DataItem {

    /**
     * Returns null when the asset cannot be opened or read. The try-with-resources closes both the
     * reader and the stream on success and on failure.
     */
    public static ProfileComplete createNew(Context context, ProfileToCreate profileToCreate) {
        ProfileComplete profileComplete = null;

        try (InputStream is = context.getAssets().open("profileDto_default_v1.8.json");
             Reader reader = new InputStreamReader(is)) {

            profileComplete = Utility.gson().fromJson(reader, ProfileComplete.class);

            // The asset must hold a profileDto entry, since its name and langCode are overwritten
            // straight after the lookup.
            Profile profile = (Profile) profileComplete.get("profileDto", Profile.class);
            profile.setString(DataItem.Key.name.name(), profileToCreate.name);
            profile.setString(DataItem.Key.langCode.name(), profileToCreate.langCode);
        } catch (IOException e) {
            ICVLog.E("Error loading the profile.", e);
            profileComplete = null;
        }

        return profileComplete;
    }

    public static DataItem getDefaultFontOptions(Context context) {
        ProfileToCreate profileToCreate = new ProfileToCreate();

        // A fresh ProfileToCreate is enough here because only the font options are read, not the
        // name or language.
        ProfileComplete profileComplete = createNew(context, profileToCreate);

        return (DataItem) profileComplete.get("fontOptionDto", DataItem.class);
    }
}
