package com.bravelin.whd.ui;

public class SortableColumn {
}
