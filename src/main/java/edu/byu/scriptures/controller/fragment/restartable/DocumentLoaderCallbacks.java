/*
 * Declares the hooks a document loader calls on its host: stepping to the next or previous
 * request, fetching a request's contents, and reporting presentation HTML with its web view setup.
 */
package edu.byu.scriptures.controller.fragment.restartable;

import edu.byu.scriptures.controller.fragment.WebViewConfiguration;
import edu.byu.scriptures.model.request.DocumentRequest;

public interface DocumentLoaderCallbacks {
    DocumentRequest getNextDocumentRequest(DocumentRequest currentRequest);
    DocumentRequest getPreviousDocumentRequest(DocumentRequest currentRequest);
    String getDocumentContents(DocumentRequest request);
    void updateProgress(String htmlPresentationString, WebViewConfiguration webViewConfiguration);
}
