/*
 * Stand-in for the phone's PDF renderer behind PrintedPdfDocument: the same as ShadowPdfDocument,
 * registered for the subclass too so that both share one shadow type.
 */
package device;

import android.print.pdf.PrintedPdfDocument;

import org.robolectric.annotation.Implements;

@Implements(PrintedPdfDocument.class)
public class ShadowPrintedPdfDocument extends ShadowPdfDocument {
}
