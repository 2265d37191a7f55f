package com.evteren.songsanddragons;

import static org.junit.Assert.assertEquals;

import com.evteren.songsanddragons.activities.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Test
    public void launches() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals(1, activity.getSupportActionBar().getNavigationItemCount());
    }
}
