package valletro.despachomuebles;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.KeyEvent;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.TextView;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import standin.SqlServerStandIn;

/** The jobs that talk to SQL Server, against the stand-in on 127.0.0.1, each opened from Home's buttons. */
@RunWith(RobolectricTestRunner.class)
public class DatabaseJobsTest {
    private static int databases;
    private Connection h2;

    @Before
    public void startDatabase() throws Exception {
        String database = "muebles" + ++databases;
        // Port 0 lets the system pick a free port. The schema file runs once, before the server
        // starts accepting clients.
        int port = SqlServerStandIn.start(0, database, "src/main/sql/schema.sql");
        h2 = DriverManager.getConnection("jdbc:h2:mem:" + database);
        // Fixture: only Torre A is enabled, and its only open dispatch is 1 (Camion 1). P1 and P2
        // wait on that dispatch, while P3 is already dispatched. P4 belongs to dispatch 3 of Torre
        // B and is not in stock. Pre-guide 4 is the only one seeded.
        h2.createStatement().execute("insert into obras values ('Torre A', 1), ('Torre B', 0);"
                + "insert into despachos (codigo_despacho, nombre, obra, despacho_completo) values"
                + " (1, 'Camion 1', 'Torre A', 0), (2, 'Camion 2', 'Torre A', 1), (3, 'Camion 3', 'Torre B', 0);"
                + "insert into muebles_piezas (codigo, obra, pieza_mueble, stock, programar_despacho, codigo_despacho, despacho) values"
                + " ('P1', 'Torre A', 'Mesa 1', 1, 1, 1, 0), ('P2', 'Torre A', 'Silla 2', 1, 1, 1, 0),"
                + " ('P3', 'Torre A', 'Cama 3', 1, 1, 1, 1), ('P4', 'Torre B', 'Ropero 4', 0, 1, 3, 0);"
                + "insert into productos values ('M10', 'Tornillo', 120);"
                + "insert into preguias values (4, 'M10', 2)");
        // commit() writes synchronously, so the values are in place before any screen is created.
        // The keys are the ones configuraciones saves, as ScreensTest checks.
        RuntimeEnvironment.getApplication().getSharedPreferences("MisPreferencias", Context.MODE_PRIVATE).edit()
                .putString("IP", "127.0.0.1").putString("puerto", String.valueOf(port)).putString("BD", database)
                .putString("usuario", "pda").putString("Contrasena", "clave").commit();
        // The shadow media player rejects a data source it has no media info for. This provider
        // gives every source an empty one, so the screens' players can play.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo());
    }

    @Test
    public void despachosDispatchesThePiecesAndClosesComplete() throws Exception {
        Despachos screen = loadDispatch();
        // Dispatch 1's pieces that are not yet dispatched, in this order. P3 is left out because
        // its despacho flag is already set.
        assertEquals(List.of("Mesa 1", "Silla 2"), items(screen, R.id.LstDespacho));

        type(screen, "P1");
        // The Enter key on the code field dispatches just as the despachar button does for P2
        // below.
        screen.findViewById(R.id.codigo).dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        assertEquals("PDA", value("select usuario_despacho from muebles_piezas where despacho = 1 and codigo = 'P1'"));
        // mp plays on an accepted code; mp2 plays on a rejected one, as the next test checks.
        assertTrue(screen.mp.isPlaying());
        assertEquals(List.of("Silla 2"), items(screen, R.id.LstDespacho));
        type(screen, "P2");
        screen.findViewById(R.id.despachar).performClick();
        assertEquals(List.of(), items(screen, R.id.LstDespacho));

        // With no pieces left, cerrar marks dispatch 1 complete and not partial, and it finishes
        // the screen.
        screen.findViewById(R.id.cerrar).performClick();
        assertEquals("TRUE", value("select despacho_completo from despachos where codigo_despacho = 1"));
        assertEquals("FALSE", value("select despacho_parcial from despachos where codigo_despacho = 1"));
        assertTrue(screen.isFinishing());
        assertConnectionsClosed();
    }

    @Test
    public void despachosWarnsOfACodeOutsideTheDispatchAndClosesPartial() throws Exception {
        // P1 is taken out of stock so that it is rejected too, giving three rejections for three
        // different reasons.
        h2.createStatement().execute("update muebles_piezas set stock = 0 where codigo = 'P1'");
        Despachos screen = loadDispatch();
        for (String code : new String[] {"P4", "P3", "P1"}) { // another dispatch's piece; already dispatched; not in stock
            type(screen, code);
            screen.findViewById(R.id.despachar).performClick();
            // All three cases share one message, so the toast alone cannot tell them apart.
            assertEquals("EL CODIGO INGRESADO NO CORRESPONDE AL DESPACHO O YA FUE DESPACHADO", ShadowToast.getTextOfLatestToast());
            assertTrue(screen.mp2.isPlaying());
        }
        // P4 belongs to dispatch 3, so scanning it on dispatch 1 leaves it unmarked.
        assertEquals("FALSE", value("select despacho from muebles_piezas where codigo = 'P4'"));
        assertEquals(List.of("Mesa 1", "Silla 2"), items(screen, R.id.LstDespacho));

        screen.findViewById(R.id.cerrar).performClick();
        // Closing with Mesa 1 and Silla 2 still pending marks the dispatch partial instead of
        // complete.
        assertEquals("TRUE", value("select despacho_parcial from despachos where codigo_despacho = 1"));
        assertEquals("FALSE", value("select despacho_completo from despachos where codigo_despacho = 1"));
        assertTrue(screen.isFinishing());
        assertConnectionsClosed();
    }

    @Test
    public void despachosLoadsNothingWithoutAnOpenDispatchOrWork() throws SQLException {
        // With every dispatch complete, Torre A still loads but has no open dispatch to list.
        h2.createStatement().execute("update despachos set despacho_completo = 1");
        Despachos screen = open(R.id.despachos, Despachos.class);
        screen.findViewById(R.id.cargar_obra).performClick();
        assertEquals(List.of(), items(screen, R.id.despacho));
        screen.findViewById(R.id.cargar_despacho).performClick();
        // Loading with no dispatch selected leaves the code field disabled, so nothing can be
        // scanned.
        assertFalse(screen.findViewById(R.id.codigo).isEnabled());

        // With no work enabled, a fresh screen has no work to choose, so cargar_obra leaves the
        // dispatch list empty.
        h2.createStatement().execute("update obras set habilitado = 0");
        screen = open(R.id.despachos, Despachos.class);
        screen.findViewById(R.id.cargar_obra).performClick();
        assertEquals(List.of(), items(screen, R.id.despacho));
    }

    @Test
    public void stockShowsAPieceAndTakesItIn() throws Exception {
        // P4 starts out of stock (stock 0), so the intake has something to change.
        Stock screen = open(R.id.stock, Stock.class);
        type(screen, "P4");
        screen.findViewById(R.id.Buscar).performClick();
        assertEquals("P4", text(screen, R.id.txtCodigo));
        assertEquals("Torre B", text(screen, R.id.txtObra));
        assertEquals("Ropero 4", text(screen, R.id.txtMueble_pieza));

        // Intake sets stock and stamps usuario_stock with PDA, and INGRESAR is disabled
        // afterwards.
        screen.findViewById(R.id.INGRESAR).performClick();
        assertEquals("Ingresado Correctamente", ShadowToast.getTextOfLatestToast());
        assertEquals("TRUE", value("select stock from muebles_piezas where usuario_stock = 'PDA' and codigo = 'P4'"));
        assertFalse(screen.findViewById(R.id.INGRESAR).isEnabled());
        assertConnectionsClosed();
    }

    @Test
    public void stockShowsNothingForAnUnknownCode() {
        Stock screen = open(R.id.stock, Stock.class);
        type(screen, "P4");
        // A known piece is shown first, so the unknown lookup has filled fields to clear.
        screen.findViewById(R.id.Buscar).performClick();
        type(screen, "X99");
        screen.findViewById(R.id.codigo).dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        // Concatenating the three fields checks that all of them are empty in one assertion.
        assertEquals("", text(screen, R.id.txtCodigo) + text(screen, R.id.txtObra) + text(screen, R.id.txtMueble_pieza));
        assertFalse(screen.findViewById(R.id.INGRESAR).isEnabled());
    }

    @Test
    public void guiasAddsAProductToTheNextPreGuide() throws Exception {
        MainActivity screen = open(R.id.Guias, MainActivity.class);
        // With only pre-guide 4 seeded, the next pre-guide number reads 5.
        screen.findViewById(R.id.ultima_preguia).performClick();
        assertEquals("5", text(screen, R.id.txtPreguia));

        type(screen, "M10");
        // button looks the product up by code and fills in its code, name and stock (existencia
        // 120).
        screen.findViewById(R.id.button).performClick();
        assertEquals("M10", text(screen, R.id.txtCodigo));
        assertEquals("Tornillo", text(screen, R.id.txtNombre));
        assertEquals("120", text(screen, R.id.txtExistencia));
        type(screen, "X99"); // an unknown code clears the product shown before it
        screen.findViewById(R.id.button).performClick();
        assertEquals("", text(screen, R.id.txtCodigo) + text(screen, R.id.txtNombre));
        assertFalse(screen.findViewById(R.id.btnAgregar).isEnabled());

        // The product is looked up again because X99 cleared it; btnAgregar then adds quantity 3
        // to pre-guide 5.
        type(screen, "M10");
        screen.findViewById(R.id.button).performClick();
        ((EditText) screen.findViewById(R.id.cantidad)).setText("3");
        screen.findViewById(R.id.btnAgregar).performClick();
        assertEquals("3", value("select cantidad from preguias where preguia = 5 and cod_prod = 'M10'"));
        // After adding, the product fields are cleared.
        assertEquals("", text(screen, R.id.txtNombre));
        assertConnectionsClosed();
    }

    @Test
    public void guiasBorrarClearsTheForm() {
        MainActivity screen = open(R.id.Guias, MainActivity.class);
        screen.findViewById(R.id.ultima_preguia).performClick();
        type(screen, "M10");
        screen.findViewById(R.id.button2).performClick();
        assertEquals("", text(screen, R.id.codigo) + text(screen, R.id.txtCodigo) + text(screen, R.id.txtNombre));
        assertFalse(screen.findViewById(R.id.btnAgregar).isEnabled());
    }

    /**
     * Opens a screen the way a user does: Home's button starts it, and the intent Home sent is
     * replayed through setup(), which runs the lifecycle from create to resume.
     */
    private <T extends Activity> T open(int button, Class<T> screen) {
        Home home = Robolectric.setupActivity(Home.class);
        home.findViewById(button).performClick();
        Intent intent = shadowOf(home).getNextStartedActivity();
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    /** Despachos with the only enabled work and its only open dispatch loaded. */
    private Despachos loadDispatch() {
        Despachos screen = open(R.id.despachos, Despachos.class);
        // Torre A is the only enabled work and Camion 1 its only open dispatch; loading that
        // dispatch enables the code field.
        assertEquals(List.of("Torre A"), items(screen, R.id.obra));
        screen.findViewById(R.id.cargar_obra).performClick();
        assertEquals(List.of("Camion 1"), items(screen, R.id.despacho));
        screen.findViewById(R.id.cargar_despacho).performClick();
        assertTrue(screen.findViewById(R.id.codigo).isEnabled());
        return screen;
    }

    /**
     * Reads an AdapterView's items by position, so it works for any adapter-backed id these tests
     * check.
     */
    private static List<Object> items(Activity screen, int id) {
        AdapterView<?> view = screen.findViewById(id);
        List<Object> items = new ArrayList<>();
        for (int i = 0; i < view.getCount(); i++) {
            items.add(view.getItemAtPosition(i));
        }
        return items;
    }

    /**
     * Every screen tested here takes its code from a field with the id codigo.
     */
    private static void type(Activity screen, String code) {
        ((EditText) screen.findViewById(R.id.codigo)).setText(code);
    }

    private static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    /** Only the test's own H2 session is left once the stand-in has seen each client connection close. */
    private void assertConnectionsClosed() throws Exception {
        String query = "select count(*) from information_schema.sessions";
        for (int wait = 0; wait < 50 && !"1".equals(value(query)); wait++) {
            Thread.sleep(100);
        }
        assertEquals("1", value(query));
    }

    /**
     * Returns the first column of the first row as text, or null when there are no rows. H2 gives
     * booleans as TRUE or FALSE.
     */
    private String value(String query) throws SQLException {
        ResultSet row = h2.createStatement().executeQuery(query);
        return row.next() ? row.getString(1) : null;
    }
}
