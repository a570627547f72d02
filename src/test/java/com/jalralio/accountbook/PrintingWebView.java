/*
 * Makes WebView.createPrintDocumentAdapter under Robolectric produce a real PDF. The text is read
 * once, when the adapter is created, from the data last passed to loadDataWithBaseURL, so later
 * loads do not change it. onLayout reports done at once, and onWrite draws each non-blank line in
 * 10-point Helvetica, top to bottom, onto as many pages as it needs.
 */
package com.jalralio.accountbook;

import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.ParcelFileDescriptor;
import android.print.PageRange;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintDocumentInfo;
import android.webkit.WebView;

import java.io.FileOutputStream;
import java.io.IOException;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.apache.pdfbox.pdmodel.font.Standard14Fonts;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

/**
 * Stand-in for the WebView's rendering engine, which Robolectric does not have: its print adapter lays the
 * loaded HTML's text out on A4 pages (PDFBox) and writes them to the descriptor it is handed.
 */
@Implements(WebView.class)
public class PrintingWebView extends ShadowWebView {

    @Implementation
    protected PrintDocumentAdapter createPrintDocumentAdapter(String documentName) {
        // Each tag becomes a line break, so neighbouring elements end up on separate lines. Every
        // character other than printable ASCII or a newline becomes '?', so showText is only ever
        // given plain ASCII.
        final String text = getLastLoadDataWithBaseURL().data.replaceAll("<[^>]*>", "\n")
                .replaceAll("&nbsp;", " ").replaceAll("[^\\x20-\\x7e\\n]", "?");
        return new PrintDocumentAdapter() {
            @Override
            public void onLayout(PrintAttributes oldAttributes, PrintAttributes newAttributes, CancellationSignal cancel,
                                 LayoutResultCallback callback, Bundle extras) {
                // Layout finishes at once and reports the content as changed; no page count is set
                // on the info.
                callback.onLayoutFinished(new PrintDocumentInfo.Builder(documentName).build(), true);
            }

            @Override
            public void onWrite(PageRange[] pages, ParcelFileDescriptor destination, CancellationSignal cancel,
                                WriteResultCallback callback) {
                // The descriptor stays open: the caller closes it.
                try (PDDocument document = new PDDocument()) {
                    // y starts at 0, below the 40-point bottom margin, so the first non-blank line
                    // always opens a page. A page then starts at the A4 height (about 841.89
                    // points) minus 40, which is about 801.89, and each line moves 14 points down.
                    // That fits 55 lines: the 55th sits at 801.89 - 54*14 = 45.89, and the 56th
                    // would fall to 31.89, which opens the next page.
                    PDType1Font font = new PDType1Font(Standard14Fonts.FontName.HELVETICA);
                    PDPageContentStream page = null;
                    float y = 0;
                    for (String line : text.split("\n")) {
                        // Blank lines from adjacent tags are skipped and take no vertical space.
                        if (line.trim().isEmpty()) continue;
                        if (y < 40) {
                            // The previous page's content stream must be closed before a stream is
                            // opened on the next page.
                            if (page != null) page.close();
                            PDPage next = new PDPage(PDRectangle.A4);
                            document.addPage(next);
                            page = new PDPageContentStream(document, next);
                            page.setFont(font, 10);
                            y = PDRectangle.A4.getHeight() - 40;
                        }
                        page.beginText();
                        // Within its own beginText/endText block, each line's offset is measured
                        // from the page origin, so it lands at x = 30 and the current y.
                        page.newLineAtOffset(30, y);
                        page.showText(line.trim());
                        page.endText();
                        y -= 14;
                    }
                    // When no line had text, no page was ever added and the saved document has
                    // zero pages.
                    if (page != null) page.close();
                    document.save(new FileOutputStream(destination.getFileDescriptor()));
                    // Completion always reports all pages, whatever ranges were asked for.
                    callback.onWriteFinished(new PageRange[]{PageRange.ALL_PAGES});
                } catch (IOException e) {
                    // Any PDFBox or stream IOException is passed back to the print framework as a
                    // write failure carrying its message.
                    callback.onWriteFailed(e.getMessage());
                }
            }
        };
    }
}
