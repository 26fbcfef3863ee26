/*
 * Stand-in for android-pdfview (com.joanzapata.pdfview.listener.OnLoadCompleteListener), which no
 * registry serves: told when PDFView has loaded a document. Only the members the app calls.
 */
package com.joanzapata.pdfview.listener;

public interface OnLoadCompleteListener {

	void loadComplete(int nbPages);
}
