package com.welmeza.dm.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class StandByScreenTest {
    @Test
    public void launcherShowsModeFieldAndLogsIn() {
        Context context = RuntimeEnvironment.getApplication();
        context.getSharedPreferences("PH0_Config", 0).edit().putInt("DefaultUserClass", 1).putString("PH0", "Farm").commit();
        StandByScreen screen = Robolectric.buildActivity(StandByScreen.class).create().start().resume().get();
        Button login = screen.findViewById(R.id.LoginButton);
        assertEquals(View.VISIBLE, login.getVisibility());
        assertEquals(context.getString(R.string.Server), ((TextView) screen.findViewById(R.id.VersionText)).getText().toString());
        assertEquals("Farm", ((TextView) screen.findViewById(R.id.DefaultField)).getText().toString());
        login.performClick();
        assertEquals(MainScreen.class.getName(), TestSupport.startedScreen(screen).getComponent().getClassName());
        assertTrue(screen.isFinishing());
    }

    @Test
    public void loginWithoutAFieldOpensTheFieldList() {
        TestSupport.context().getSharedPreferences("PH0_Config", 0).edit().putInt("DefaultUserClass", 2).commit();
        StandByScreen screen = Robolectric.buildActivity(StandByScreen.class).create().start().resume().get();
        assertEquals("", ((TextView) screen.findViewById(R.id.DefaultField)).getText().toString());
        screen.findViewById(R.id.LoginButton).performClick();
        assertEquals(FieldSelectScreen.class.getName(), TestSupport.startedScreen(screen).getComponent().getClassName());
    }
}
