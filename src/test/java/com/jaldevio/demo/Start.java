package com.jaldevio.demo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The start: launches MainActivity in Robolectric and prints what it loaded (mvn -q test -Dtest=Start). */
@RunWith(RobolectricTestRunner.class)
public class Start {
    @Test public void launch() throws Exception {
        Page page = new Page();
        String html = page.serve(page.web().getLastLoadedUrl());
        System.out.println("loaded: " + page.web().getLastLoadedUrl());
        System.out.println("title: " + html.replaceAll("(?s).*<title>(.*?)</title>.*", "$1"));
        System.out.println("AndroidBridge version: " + page.bridge.version());
    }
}
