package it.velreto.icolib;

import static org.junit.Assert.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class AppTest {

    @Test
    public void startShowsTheMainFrameAndDestroyEndsTheEngine() throws Exception {
        ActivityController<IcoApp> controller = Robolectric.buildActivity(IcoApp.class).setup();
        IcoMainFrame frame = IcoApp.iMain_GetMainFrame();
        assertSame(frame, ((android.view.ViewGroup) controller.get().findViewById(android.R.id.content)).getChildAt(0));
        assertSame(frame, IcoApp.iMain_GetJavaObj(frame.getJid()));
        assertTrue(IcoGdi.iGdi_DisplayMetrics_widthPixels > 0);
        assertEquals(IcoGdi.iGdi_DisplayMetrics_widthPixels, IcoApp.ScreenBitmap1.getWidth());
        assertTrue(IcoApp.appThread.isAlive());
        controller.pause().stop().destroy();
        IcoApp.appThread.join(5000);
        assertFalse(IcoApp.appThread.isAlive());
    }
}
