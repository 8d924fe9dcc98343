/*
 * Checks the screens that need no database: Home's buttons and menu key, the configuraciones
 * form's save and reload through shared preferences, the sign-in dialog's Entrar button, and that
 * Comentario_despacho sets up its content.
 */
package valletro.despachomuebles;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Switch;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ScreensTest {

    @Test
    public void homeButtonsAndMenuKeyOpenTheirScreens() {
        // getNextStartedActivity takes the intent off Robolectric's queue, so each check sees only
        // the activity that the latest click started.
        Home home = Robolectric.setupActivity(Home.class);
        int[] buttons = {R.id.despachos, R.id.stock, R.id.Guias, R.id.configuracion};
        Class<?>[] screens = {Despachos.class, Stock.class, MainActivity.class, configuraciones.class};
        for (int i = 0; i < buttons.length; i++) {
            home.findViewById(buttons[i]).performClick();
            assertEquals(screens[i].getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
        }

        // The menu key is handled, since onKeyUp returns true; it shows the Configuraciones toast
        // and opens the settings screen.
        assertTrue(home.onKeyUp(KeyEvent.KEYCODE_MENU, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MENU)));
        assertEquals("Configuraciones", ShadowToast.getTextOfLatestToast());
        assertEquals(configuraciones.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void guardarSavesTheFormWithoutCargarAndCargarFillsItBack() {
        configuraciones screen = Robolectric.setupActivity(configuraciones.class);
        int[] fields = {R.id.edtIP, R.id.edtPuerto, R.id.edtBD, R.id.edtUsuario, R.id.edtContra};
        String[] values = {"127.0.0.1", "1433", "muebles", "pda", "clave"};
        for (int i = 0; i < fields.length; i++) {
            ((EditText) screen.findViewById(fields[i])).setText(values[i]);
        }
        ((Switch) screen.findViewById(R.id.swHab)).setChecked(true);
        // Only swHab is switched on; swModo keeps its initial state.
        screen.findViewById(R.id.btnGuardar).performClick();

        SharedPreferences prefs = screen.getSharedPreferences("MisPreferencias", Context.MODE_PRIVATE);
        String[] keys = {"IP", "puerto", "BD", "usuario", "Contrasena"};
        for (int i = 0; i < keys.length; i++) {
            assertEquals(values[i], prefs.getString(keys[i], null));
        }
        assertTrue(prefs.getBoolean("Habilitar", false));
        // Reading false with a default of true shows that Guardar stored Modo as false from the
        // unchecked swModo.
        assertFalse(prefs.getBoolean("Modo", true));
        assertEquals("RECUERDE CERRAR Y VOLVER A ABRIR LA APLICACION PARA APLICAR LOS CAMBIOS", ShadowToast.getTextOfLatestToast());

        // A second screen gets the saved values back through btnCargar, including both switches.
        configuraciones again = Robolectric.setupActivity(configuraciones.class);
        again.findViewById(R.id.btnCargar).performClick();
        for (int i = 0; i < fields.length; i++) {
            assertEquals(values[i], ((EditText) again.findViewById(fields[i])).getText().toString());
        }
        assertTrue(((Switch) again.findViewById(R.id.swHab)).isChecked());
        assertFalse(((Switch) again.findViewById(R.id.swModo)).isChecked());
    }

    @Test
    public void signInDialogEntrarShowsTestOk() {
        AlertDialog dialog = Robolectric.setupActivity(MainActivity.class).createLoginDialogo();
        dialog.show();
        dialog.findViewById(R.id.entrar_boton).performClick();
        // Entrar only shows the test ok toast.
        assertEquals("test ok", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void comentarioDespachoOpensWithItsLayout() {
        Activity screen = Robolectric.setupActivity(Comentario_despacho.class);
        // One child under the content frame shows that the activity set its content view.
        assertEquals(1, ((ViewGroup) screen.findViewById(android.R.id.content)).getChildCount());
    }
}
