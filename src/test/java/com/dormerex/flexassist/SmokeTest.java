package com.dormerex.flexassist;

import org.junit.Test;

import static org.junit.Assert.assertEquals;

public class SmokeTest extends AppTest {
    @Test
    public void attachShowsSystemPage() throws Exception {
        MainActivity main = launch();
        connect();
        assertEquals("Flex Assistant: " + controller.getSerial(), main.getSupportActionBar().getTitle().toString());
    }

    @Test
    public void attachAgain() throws Exception {
        MainActivity main = launch();
        connect();
        assertEquals("Flex Assistant: " + controller.getSerial(), main.getSupportActionBar().getTitle().toString());
    }
}
