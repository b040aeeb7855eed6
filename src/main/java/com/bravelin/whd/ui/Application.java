package com.bravelin.whd.ui;

import com.webobjects.appserver.WOApplication;

public class Application extends WOApplication {
}
