package com.dalteno.widgetmetal02;

import static org.junit.Assert.*;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SmokeTest {
    @Test
    public void starts() {
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClassName("com.dalteno.widgetmetal02", ActivityMain.class.getName());
        ActivityMain a = Robolectric.buildActivity(ActivityMain.class, intent).setup().get();
        assertNotNull(a.findViewById(R.id.pager));
    }
}
