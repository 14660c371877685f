/*
 * Checks the composition guide through a single AssistantLineView found anywhere under the
 * window's decor view. For each guide, the choice is made in the settings menu and the menu is
 * closed before the view's visibility and drawable are read. For the grid, the drawable is read as
 * a bitmap and sampled at points on the lines and in the middle cell.
 */
package com.huawei.camera2.function.assistantline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.ViewGroup;

import com.huawei.camera.host.CameraAppRule;
import com.huawei.camera2.function.SettingsMenu;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The assistant line function: the composition guide chosen in the settings is drawn over the
 * preview, a grid of thirds or a spiral, and nothing once it is off.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-port-xxhdpi")
public class AssistantLineFunctionTest {
    @Rule
    public final CameraAppRule host = new CameraAppRule();

    @Test
    public void chosenGuideIsDrawnOverThePreview() throws Exception {
        host.startMainScreen();
        AssistantLineView lines = find(host.activity().getWindow().getDecorView());
        assertNotNull("the guide's view lies over the preview", lines);
        // Before any choice, the guide is either hidden or has nothing to draw.
        assertTrue(lines.getVisibility() != View.VISIBLE || lines.getDrawable() == null);

        SettingsMenu.choose(host, "assistant_design", "Grid");
        SettingsMenu.close(host);
        assertEquals(View.VISIBLE, lines.getVisibility());
        Bitmap grid = ((BitmapDrawable) lines.getDrawable()).getBitmap();
        // White lines at a third and two thirds across and down, clear cells between them.
        assertEquals(0x80, Color.alpha(grid.getPixel(grid.getWidth() / 3, grid.getHeight() / 2)));
        // On the lower horizontal line at mid width: pixel (450, 1066) in the same 900 by 1600
        // bitmap.
        assertEquals(0x80, Color.alpha(grid.getPixel(grid.getWidth() / 2, grid.getHeight() * 2 / 3)));
        // The exact middle lies inside the centre cell, between all four lines, and must be fully
        // clear.
        assertEquals(0, Color.alpha(grid.getPixel(grid.getWidth() / 2, grid.getHeight() / 2)));

        SettingsMenu.choose(host, "assistant_design", "Right spiral");
        SettingsMenu.close(host);
        assertEquals(View.VISIBLE, lines.getVisibility());
        assertNotNull(lines.getDrawable());

        SettingsMenu.choose(host, "assistant_design", "Off");
        SettingsMenu.close(host);
        // Off hides the view with GONE rather than leaving it visible with an empty drawable.
        assertEquals(View.GONE, lines.getVisibility());
    }

    /**
     * Depth-first search in child order: returns the first AssistantLineView met, checking the
     * view itself first, or null when there is none.
     */
    private static AssistantLineView find(View view) {
        if (view instanceof AssistantLineView) {
            return (AssistantLineView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                AssistantLineView found = find(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
