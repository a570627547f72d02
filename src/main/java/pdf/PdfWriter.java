/*
 * Lays out the adapter with the attributes given at construction, then writes every page to the
 * file. write() returns at once, and nothing is reported back to the caller. The output file is
 * opened only after layout succeeds. Each way the job can end (layout failed or cancelled, no
 * output file, write finished, failed or cancelled) calls the adapter's onFinish() exactly once,
 * which closes the onStart() call made first.
 */
package pdf;

import android.os.CancellationSignal;
import android.os.ParcelFileDescriptor;
import android.print.PageRange;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintDocumentInfo;

import java.io.File;
import java.io.IOException;

/**
 * Writes what a PrintDocumentAdapter (for example a WebView's) prints into a PDF file, without the
 * system print dialog: the adapter is laid out with the given attributes, then asked to write all
 * pages into path/fileName. The adapter may finish asynchronously.
 */
public class PdfWriter {
    /**
     * Reused unchanged for the layout of every write() call on this writer.
     */
    private final PrintAttributes printAttributes;

    public PdfWriter(PrintAttributes printAttributes) {
        this.printAttributes = printAttributes;
    }

    public void write(final PrintDocumentAdapter printAdapter, final File path, final String fileName) {
        printAdapter.onStart();
        // A null old-attributes argument marks this as a first layout. The changed flag and the
        // page count in info are not used. The CancellationSignal is not kept, so nothing here can
        // cancel the job; cancel callbacks can only come from the adapter itself.
        printAdapter.onLayout(null, printAttributes, new CancellationSignal(), new PrintDocumentAdapter.LayoutResultCallback() {
            @Override
            public void onLayoutFinished(PrintDocumentInfo info, boolean changed) {
                // Opening only after layout means a failed layout neither creates nor truncates
                // the target file.
                final ParcelFileDescriptor output = openOutput(path, fileName);
                if (output == null) {
                    printAdapter.onFinish();
                    return;
                }
                // All pages are always asked for, whatever count the layout reported.
                printAdapter.onWrite(new PageRange[]{PageRange.ALL_PAGES}, output, new CancellationSignal(), new PrintDocumentAdapter.WriteResultCallback() {
                    @Override
                    public void onWriteFinished(PageRange[] pages) {
                        close(printAdapter, output);
                    }

                    @Override
                    public void onWriteFailed(CharSequence error) {
                        close(printAdapter, output);
                    }

                    @Override
                    public void onWriteCancelled() {
                        close(printAdapter, output);
                    }
                });
            }

            @Override
            public void onLayoutFailed(CharSequence error) {
                printAdapter.onFinish();
            }

            @Override
            public void onLayoutCancelled() {
                printAdapter.onFinish();
            }
        }, null);
    }

    /**
     * Returns null when the file cannot be opened. If the directory cannot be made, open throws
     * FileNotFoundException, an IOException, which also ends here. A null path makes the file name
     * resolve on its own, as File(null, name) does.
     */
    private static ParcelFileDescriptor openOutput(File path, String fileName) {
        try {
            if (path != null && !path.exists()) {
                path.mkdirs();
            }
            File file = new File(path, fileName);
            // With TRUNCATE, an existing longer file is not left with old bytes past the new end.
            return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_WRITE
                    | ParcelFileDescriptor.MODE_CREATE | ParcelFileDescriptor.MODE_TRUNCATE);
        } catch (IOException e) {
            return null;
        }
    }

    /**
     * A failure to close is ignored so that onFinish still runs after it.
     */
    private static void close(PrintDocumentAdapter printAdapter, ParcelFileDescriptor output) {
        try {
            output.close();
        } catch (IOException ignored) {
        }
        printAdapter.onFinish();
    }
}
