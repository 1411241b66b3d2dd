/*
 * Splits a UTF-8 resource into whitespace-separated tokens, one per nextToken call. The
 * constructor skips leading whitespace, NULs and a byte order mark, then leaves the first real
 * character in current. Each nextToken call builds a token from current onward and skips the
 * whitespace after it. When the stream runs out it sets endReached, so the next call throws
 * EOFException. lineNumber counts the carriage returns passed.
 */
package unnamed;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

public final class TokenReader {
   private InputStreamReader reader;
   private StringBuffer buffer;
   private boolean endReached;
   private int lineNumber = 1;
   private int current;

   public TokenReader(String path) {
      // path.getClass() is String's class, so a path without a leading slash is resolved relative
      // to the java.lang package.
      this(path.getClass().getResourceAsStream(path));
   }

   private TokenReader(InputStream stream) {
      this.endReached = false;
      this.buffer = new StringBuffer();

      try {
         this.reader = new InputStreamReader(stream, "UTF-8");

         // skip leading whitespace, NULs and a byte order mark
         while(true) {
            switch(this.current = this.reader.read()) {
            case 0:
            case 9:
            case 10:
            case 13:
            case 32:
            case 65279:
               // Only carriage returns (13) advance lineNumber: CRLF and CR each count once, and a
               // lone line feed counts not at all.
               if (this.current != 13) {
                  continue;
               }

               this.lineNumber = this.lineNumber + 1;
               continue;
            // The first other character stays in current for nextToken; an empty stream leaves -1
            // there.
            default:
               return;
            }
         }
      } catch (IOException e) {
         e.printStackTrace();
      }
   }

   public final String nextToken() {
      try {
         if (this.endReached) {
            throw new EOFException();
         }

         this.buffer.delete(0, this.buffer.length());

         // Only space, CR, LF, tab and NUL are skipped here, not the byte order mark.
         while(this.current == 32 || this.current == 13 || this.current == 10 || this.current == 9 || this.current == 0) {
            if (this.current == 13) {
               this.lineNumber = this.lineNumber + 1;
            }

            this.current = this.reader.read();
         }

         // A token ends at space, tab, carriage return or end of input; a line feed does not end
         // it, so lines must break with CR or CRLF.
         do {
            // NUL characters are left out of the token rather than ending it.
            if (this.current != 0) {
               this.buffer.append((char)this.current);
            }

            this.current = this.reader.read();
         } while(this.current != -1 && this.current != 32 && this.current != 13 && this.current != 9);

         // End of input straight after a token still returns that token; only the following call
         // throws.
         if (this.current == -1) {
            this.endReached = true;
         } else {
            while(this.current == 32 || this.current == 13 || this.current == 10 || this.current == 9 || this.current == 0) {
               if (this.current == 13) {
                  this.lineNumber = this.lineNumber + 1;
               }

               this.current = this.reader.read();
            }
            // Whitespace after the final token ends the input too.
            this.endReached = this.current == -1;
         }

         // The stream is closed once the input has ended.
         if (this.endReached) {
            this.reader.close();
         }

         return this.buffer.toString();
      } catch (Throwable thrown) {
         // The EOFException and any IOException reach the caller unchanged, even though nextToken
         // declares none.
         throw sneakyThrow(thrown);
      }
   }

   // Rethrows a checked exception without declaring it.
   private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
      throw (T) thrown;
   }
}
