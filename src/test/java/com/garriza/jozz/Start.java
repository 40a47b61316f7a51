package com.garriza.jozz;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app on Robolectric's phone, with the stream server of stubs/server, and prints what
 * the screen shows. Run it with: mvn -q test -Dtest=Start
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    @Test
    public void start() throws Exception {
        Phone.startStreamServer();
        Phone phone = new Phone();
        phone.launch();
        System.out.print(phone.screen());
    }
}
