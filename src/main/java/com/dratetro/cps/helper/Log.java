/*
 * Static logging front end that sends each message to Timber when Configuration.DEBUGGING is on,
 * and appends it to CSV files through FileLogger when file logging is enabled. The level methods
 * (d, e, i, v, w, wtf) write to one shared automated file under PERSISTANT_FILE_LOGGING. The ex
 * variants write experiment rows to per-identifier files under FILE_LOGGER. FileLogger instances
 * are created on first use and then kept in static fields, so Configuration.loggingBaseContext is
 * read at the moment each logger is created.
 */
package com.dratetro.cps.helper;

import com.dratetro.cps.Configuration;

import java.util.HashMap;

import org.threeten.bp.Clock;
import org.threeten.bp.ZonedDateTime;
import org.threeten.bp.format.DateTimeFormatter;

import timber.log.Timber;

public final class Log{

    private static FileLogger automatedLogger;

    /**
     * Computed once when the class loads, from UTC, so every file opened in one process carries
     * the same date even after midnight.
     */
    private static final String logDate = ZonedDateTime.now(Clock.systemUTC()).format(DateTimeFormatter.ISO_LOCAL_DATE);

    /**
     * Cache keyed by identifier; each file is named identifier + date + ".csv".
     */
    private static HashMap<String, FileLogger> loggers = new HashMap<>();



    private static FileLogger experimentLogger(){
        return loggerFor("cps-experiment");
    }

    private static FileLogger loggerFor(String identifier){
        FileLogger ret;
        if(loggers.get(identifier) == null){
            ret = new FileLogger(Configuration.loggingBaseContext, identifier+logDate+".csv", Configuration.PERSISTANT_FILE_LOGGING);
            loggers.put(identifier, ret);
        }else{
            ret = loggers.get(identifier);
        }

        return ret;
    }

    private static FileLogger automatedLogger(){
        if(automatedLogger == null){
            // This name carries no date, so every run writes to the same file name.
            automatedLogger = new FileLogger(Configuration.loggingBaseContext, "cps-automatedLogging.csv");
        }

        return automatedLogger;
    }

    public static void d(final String tag, final String message){
        if(Configuration.DEBUGGING){
            Timber.tag(tag).d(message);
        }


        if(Configuration.PERSISTANT_FILE_LOGGING){
            // The level label goes first, ahead of the tag and message.
            automatedLogger().writeEntryWithExtra("DEBUG", tag, message);
        }
    }

    public static void e(final String tag, final String message){
        if(Configuration.DEBUGGING){
            Timber.tag(tag).e(message);
        }

        if(Configuration.PERSISTANT_FILE_LOGGING){
            automatedLogger().writeEntryWithExtra("ERROR", tag, message);

        }
    }

    /**
     * Logs to Timber at debug level, but is gated for files by FILE_LOGGER rather than
     * PERSISTANT_FILE_LOGGING and writes the "EXP" label.
     */
    public static void ex(final String tag, final String message){
        if(Configuration.DEBUGGING){
            Timber.tag(tag).d(message);
        }

        if(Configuration.FILE_LOGGER && experimentLogger() != null){
            experimentLogger().writeEntryWithExtra("EXP", tag, message);
        }
    }

    public static void i(final String tag, final String message){
        if(Configuration.DEBUGGING){
            Timber.tag(tag).i(message);
        }

        if(Configuration.PERSISTANT_FILE_LOGGING){
            automatedLogger().writeEntryWithExtra("INFO", tag, message);

        }
    }

    public static void v(final String tag, final String message){
        if(Configuration.DEBUGGING){
            Timber.tag(tag).v(message);
        }

        if(Configuration.PERSISTANT_FILE_LOGGING){
            automatedLogger().writeEntryWithExtra("VERBOSE", tag, message);
        }
    }

    public static void w(final String tag, final String message){
        if(Configuration.DEBUGGING){
            Timber.tag(tag).w(message);
        }

        if(Configuration.PERSISTANT_FILE_LOGGING){
            automatedLogger().writeEntryWithExtra("WARNING", tag, message);
        }
    }

    public static void wtf(final String tag, final String message){
        if(Configuration.DEBUGGING){
            Timber.tag(tag).wtf(message);
        }

        if(Configuration.PERSISTANT_FILE_LOGGING){
            automatedLogger().writeEntryWithExtra("WTF!", tag, message);

        }
    }

    /**
     * Only Timber receives the throwable; the file entry holds the message alone.
     */
    public static void e(String tag, String message, Throwable t){
        if(Configuration.DEBUGGING){
            Timber.tag(tag).e(t, message);
        }

        if(Configuration.PERSISTANT_FILE_LOGGING){
            automatedLogger().writeEntryWithExtra("ERROR", tag, message);

        }
    }

    /**
     * filename serves as the cache identifier, giving a file named filename + date + ".csv".
     */
    public static void ex(String filename, String tag, String message) {
        if(Configuration.DEBUGGING){
            Timber.tag(tag).d(message);
        }

        if(Configuration.FILE_LOGGER && loggerFor(filename) != null){
            loggerFor(filename).writeEntryWithExtra("EXP", tag, message);
        }
    }
}
