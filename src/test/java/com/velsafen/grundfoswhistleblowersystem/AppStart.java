package com.velsafen.grundfoswhistleblowersystem;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The app's start command (see README): starts the replacement server, launches the app and
 * prints each screen it reaches; then runs the user's steps, given as -Dsteps="tap Continue;
 * type pincode 1234; menu Settings; back; wait 2; allow; deny; pick FILE; pick FILE from Downloads",
 * one after the other.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {
    @Test
    public void start() throws Exception {
        TestSupport.startServer();
        AppDriver app = new AppDriver().printing().start();
        String steps = System.getProperty("steps", "");
        for (String step : steps.split(";")) {
            String[] words = step.trim().split(" ", 2);
            String rest = words.length > 1 ? words[1] : "";
            System.out.println("> " + step.trim());
            switch (words[0]) {
                case "tap": app.tap(rest); break;
                case "type": String[] field = rest.split(" ", 2); app.type(field[0], field[1]); break;
                case "menu": app.menu(rest); break;
                case "back": app.back(); break;
                case "wait": app.waitSeconds(Double.parseDouble(rest)); break;
                case "allow": app.answer(true); break;
                case "deny": app.answer(false); break;
                case "pick": app.pick(rest.replaceFirst(" from Downloads$", ""), rest.endsWith(" from Downloads")); break;
                case "": break;
                default: System.out.println("unknown step: " + step);
            }
        }
    }
}
