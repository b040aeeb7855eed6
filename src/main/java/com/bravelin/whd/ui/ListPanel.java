package com.bravelin.whd.ui;

public class ListPanel {
}
