/*
 * Console log handler whose output goes to System.out instead of ConsoleHandler's usual
 * System.err.
 */
package pl.garnetra;

import java.io.OutputStream;
import java.util.logging.ConsoleHandler;

//Handler konsoli piszacy zawsze na System.out
class MojHandler extends ConsoleHandler {

    @Override
    protected synchronized void setOutputStream(OutputStream out) throws SecurityException {
        super.setOutputStream(System.out);
    }

}
