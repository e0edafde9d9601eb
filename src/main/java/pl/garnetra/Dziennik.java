/*
 * Configures the global Logger once: an optional rotating log file and a MojHandler, both using
 * TxtFormater at level FINEST, with parent handlers turned off. If setup fails, the field is reset
 * so a later call can try again, and the error is rethrown.
 */
package pl.garnetra;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.logging.FileHandler;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Definiuje globalny Logger i przypisuje do niego Handler.
 *
 */
public class Dziennik {

    private static Logger logger;

    public static void ustawGlobalny(String filename) {
        if (logger != null) {
            return;
        }
        logger = Logger.getGlobal();
        Level poziom = Level.FINEST;
        try {
            if (poziom != Level.OFF) {
                TxtFormater formater = new TxtFormater();
                if (filename != null) {
                    // Keeps up to 3 files of 524288 bytes each and appends to existing ones.
                    FileHandler TxtHandler = new FileHandler(filename, 1024 * 512, 3, true);
                    TxtHandler.setFormatter(formater);
                    logger.addHandler(TxtHandler);
                }

                Handler ch = new MojHandler();
                ch.setFormatter(formater);
                ch.setLevel(poziom);
                logger.addHandler(ch);
                // Keeps records from also reaching the root logger's handlers.
                logger.setUseParentHandlers(false);
                logger.setLevel(poziom);
            }
        } catch (SecurityException ex) {
            logger = null;
            Logger.getGlobal().log(Level.OFF, "Problem przy ustawianiu dziennika", ex);
            throw ex;
        } catch (IOException ex) {
            logger = null;
            Logger.getGlobal().log(Level.OFF, "Problem przy ustawianiu dziennika", ex);
            throw new UncheckedIOException(ex);
        }

    }
}
