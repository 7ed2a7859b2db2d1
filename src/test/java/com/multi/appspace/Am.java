package com.multi.appspace;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;

/**
 * The README's start command: plays Android's {@code am} for this app under Robolectric, the
 * host's part and nothing more. Usage:
 * {@code start [-n <component>] | broadcast -a <action> | startservice -n <component>},
 * each with {@code [-a action] [-d data] [-t type] [--es k v] [--ei k n] [--ez k b] [--process main|:x|:pN]};
 * several commands separated by {@code ;} run in turn in the same process and data;
 * {@code cmd jobscheduler run -f <package> <job-id>} runs a scheduled job, as adb's does;
 * {@code setprop <key> <value>} sets a system property, as adb's shell does.
 */
public final class Am {

    public static void main(String[] args) {
        System.setProperty("am.args", String.join("\u0001", split(String.join(" ", args))));
        Result result = new JUnitCore().run(Run.class);
        for (Failure failure : result.getFailures()) {
            System.out.println("Error: " + failure.getMessage());
            failure.getException().printStackTrace(System.out);
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    /** Splits a command line into words, as a shell would for quoted words. */
    static List<String> split(String line) {
        List<String> words = new ArrayList<>();
        StringBuilder word = new StringBuilder();
        char quote = 0;
        boolean inWord = false;
        for (char c : line.toCharArray()) {
            if (quote != 0) {
                if (c == quote) quote = 0; else word.append(c);
            } else if (c == '"' || c == '\'') {
                quote = c;
                inWord = true;
            } else if (Character.isWhitespace(c)) {
                if (inWord) words.add(word.toString());
                word.setLength(0);
                inWord = false;
            } else {
                word.append(c);
                inWord = true;
            }
        }
        if (inWord) words.add(word.toString());
        return words;
    }

    /** The sandbox in which the command runs; the application is created once the process is set. */
    @RunWith(RobolectricTestRunner.class)
    @LazyApplication(LazyApplication.LazyLoad.ON)
    public static final class Run {
        @Test
        public void am() {
            String line = System.getProperty("am.args", "");
            List<List<String>> commands = new ArrayList<>();
            commands.add(new ArrayList<>());
            for (String word : line.isEmpty() ? new String[0] : line.split("\u0001")) {
                if (word.equals(";")) commands.add(new ArrayList<>());
                else commands.get(commands.size() - 1).add(word);
            }
            Host.command(commands, System.out);
        }
    }
}
