package kd.bos.logging;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Stand-in for the platform's log factory. Messages go to System.err; debug output is off unless
 * the system property kd.log.debug is "true".
 */
public class LogFactory {

    public static Log getLog(Class<?> clazz) {
        return new StderrLog(clazz.getName());
    }

    public static Log getLog(String name) {
        return new StderrLog(name);
    }

    private static class StderrLog implements Log {

        private final String name;

        StderrLog(String name) {
            this.name = name;
        }

        @Override
        public void error(String message) {
            print("ERROR", message, null);
        }

        @Override
        public void error(String message, Throwable t) {
            print("ERROR", message, t);
        }

        @Override
        public void error(String message, Object... args) {
            printWithArgs("ERROR", message, args);
        }

        @Override
        public void warn(String message, Throwable t) {
            print("WARN", message, t);
        }

        @Override
        public boolean isDebugEnabled() {
            return Boolean.getBoolean("kd.log.debug");
        }

        @Override
        public void debug(String message, Object... args) {
            if (isDebugEnabled()) {
                printWithArgs("DEBUG", message, args);
            }
        }

        private void printWithArgs(String level, String message, Object[] args) {
            Throwable t = null;
            int count = args == null ? 0 : args.length;
            if (count > 0 && args[count - 1] instanceof Throwable) {
                t = (Throwable) args[count - 1];
                count--;
            }
            StringBuilder sb = new StringBuilder();
            String text = String.valueOf(message);
            int from = 0;
            int used = 0;
            int at;
            while (used < count && (at = text.indexOf("{}", from)) >= 0) {
                sb.append(text, from, at).append(args[used++]);
                from = at + 2;
            }
            sb.append(text.substring(from));
            while (used < count) {
                sb.append(' ').append(args[used++]);
            }
            print(level, sb.toString(), t);
        }

        private void print(String level, String message, Throwable t) {
            String time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").format(new Date());
            synchronized (System.err) {
                System.err.println(time + " " + level + " [" + Thread.currentThread().getName() + "] " + name + " - "
                        + message);
                if (t != null) {
                    t.printStackTrace(System.err);
                }
            }
        }
    }
}
