/*
 * Runs the dispatch screen that marks furniture pieces as shipped in a SQL Server database reached
 * through the jTDS driver, with connection settings read from shared preferences. The work follows
 * a fixed order: onCreate fills the obra spinner, cargar_despachos fills the dispatch spinner for
 * the chosen obra, and cargar_lista_despacho resolves codigo_despacho and lists the pending
 * pieces. After that, each entered code is checked by consultar_lista_despacho and marked by
 * despachar, and consultar_estado_despacho closes the dispatch as complete or partial. The fields
 * obra_seleccionada, codigo_despacho, codigo and estado carry values between these steps, so later
 * queries use whatever the earlier steps last stored. Every method opens its own short-lived
 * connection on the UI thread and reports driver or SQL errors as a toast.
 */
package valletro.despachomuebles;

import android.content.Context;
import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.StrictMode;
import android.support.v7.app.AppCompatActivity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.Toast;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Date;

public class Despachos extends AppCompatActivity {

    /*Ingreso codigo*/
    EditText edtCodigo;
    /*obra*/
    Spinner obra,despacho;
    Button btnCargar_obra,btnCargar_despacho;
    /*conexion*/
    String IP,puerto,BD,usuario,Contrasena;
    /*Cargar datos obra*/
    ArrayList<String> piezas = new ArrayList<String>(); // Lista
    /**
     * Filled only from onCreate and never cleared, so every obra row read is appended here.
     */
    ArrayList<String> obras = new ArrayList<String>(); // Obras
    /**
     * Never cleared; cargar_despachos disables its own button before loading, so in normal use
     * this list is filled once per screen.
     */
    ArrayList<String> array_despacho = new ArrayList<String>(); // Despachos
    ListView lista;
    String obra_seleccionada;
    String destinos;
    String str_despacho;
    String despacho_seleccionado;
    /**
     * Reused for two things: the piece name inside the cargar_lista_despacho loop, and the entered
     * code that consultar_lista_despacho stores and despachar then binds in its update.
     */
    String codigo;
    /**
     * Key of the selected dispatch, set by buscar_codigo_despacho and bound by every later query
     * and update; it is null until a dispatch has been loaded.
     */
    String codigo_despacho;
    /**
     * Count returned as text by the two count queries, then compared with the strings "1" and "0".
     */
    String estado;
    Button btnCerrar,btnDespachar;
    /**
     * mp plays the success sound in despachar and mp2 the error sound in consultar_lista_despacho;
     * each is released before it is created again.
     */
    MediaPlayer mp,mp2;
    Date d;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_despachos);
        this.d = new Date();
        // The connection fields are still null at this point, so any key that was never saved
        // leaves its field null.
        SharedPreferences pref = getSharedPreferences("MisPreferencias", Context.MODE_PRIVATE);
        //obtenemos el dato de las preferencias con un valor por defecto
        IP = pref.getString("IP", IP);
        puerto = pref.getString("puerto", puerto);
        BD = pref.getString("BD", BD);
        usuario = pref.getString("usuario", usuario);
        Contrasena = pref.getString("Contrasena", Contrasena);

        //Permite las consultas a la base de datos en el hilo principal
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        // Without this policy, Android throws NetworkOnMainThreadException when JDBC opens a
        // socket from a click handler.
        StrictMode.setThreadPolicy(policy);

        edtCodigo = findViewById(R.id.codigo);
        //BTN
        //Cargar Despachos
        btnCargar_obra = findViewById(R.id.cargar_obra);
        btnCargar_obra.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                cargar_despachos();
            }
        });
        //Cargar Codigo
        btnCargar_despacho = findViewById(R.id.cargar_despacho);
        btnCargar_despacho.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                cargar_lista_despacho();
            }
        });
        btnCerrar=findViewById(R.id.cerrar);
        btnCerrar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                consultar_estado_despacho();
            }
        });

        btnDespachar = findViewById(R.id.despachar);
        btnDespachar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                consultar_lista_despacho();
            }
        });
        edtCodigo.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View view, int keyCode, KeyEvent keyevent) {
                // Reacts only to ACTION_DOWN, so one Enter press checks the code once and not
                // again on key up; returning true consumes the key so the EditText gets no
                // newline.
                if(keyevent.getAction() == KeyEvent.ACTION_DOWN && keyCode ==KeyEvent.KEYCODE_ENTER){
                consultar_lista_despacho();
                    return true;
                }
                return false;

            }
        });
        lista=findViewById(R.id.LstDespacho);
        // Dispatching, closing and code entry stay disabled until cargar_lista_despacho succeeds,
        // so none of them can run before a dispatch has been chosen and loaded.
        btnDespachar.setEnabled(false);
        btnCerrar.setEnabled(false);
            cargar_obras();
            edtCodigo.setEnabled(false);

    }

/**
 * Fills the obra spinner with every obra whose habilitado flag is 1, in the order the database
 * returns the rows.
 */
public void cargar_obras(){
    try {
        // Loading the jTDS class registers it with DriverManager; if the library is absent this
        // throws ClassNotFoundException, which is shown as a toast. Every database method below
        // repeats this step and builds the same URL.
        Class.forName("net.sourceforge.jtds.jdbc.Driver");


        String cn = "jdbc:jtds:sqlserver://" + IP + ":" + puerto + ";databaseName=" + BD + ";user=" + usuario + ";password=" + Contrasena;

        // try-with-resources closes the connection when the block ends, including when a query
        // throws.
        try (Connection conn = DriverManager.getConnection(cn)) {

            Statement statement = conn.createStatement();

            final ResultSet resulset = statement.executeQuery("select obra from obras where habilitado=1");
            while (resulset.next()) {

                //Obras
                destinos = resulset.getString("obra");
                obras.add(destinos);

            }
            //Spinner
            ArrayAdapter<String> spinnerArrayAdapter;
            spinnerArrayAdapter = new ArrayAdapter<String>(this,android.R.layout.simple_spinner_item, obras);
            spinnerArrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            Spinner spinner = findViewById(R.id.obra);
            spinner.setAdapter(spinnerArrayAdapter);
        }

    } catch (ClassNotFoundException e) {
        Toast.makeText(getApplicationContext(), e.getMessage(), Toast.LENGTH_SHORT).show();
    } catch (SQLException e) {
        Toast.makeText(getApplicationContext(), e.getMessage(), Toast.LENGTH_SHORT).show();
    }
}

    /**
     * Stores the selected obra in obra_seleccionada and fills the dispatch spinner with the names
     * of that obra's dispatches that are neither partial nor complete. It returns without querying
     * when the obra spinner has no selection, which happens when cargar_obras found no rows or
     * failed.
     */
    public void cargar_despachos(){
        btnCargar_obra.setEnabled(false);
        Spinner mySpinner=findViewById(R.id.obra);
        if (mySpinner.getSelectedItem() == null) return;
        obra_seleccionada = mySpinner.getSelectedItem().toString();
        try {
            Class.forName("net.sourceforge.jtds.jdbc.Driver");


            String cn = "jdbc:jtds:sqlserver://" + IP + ":" + puerto + ";databaseName=" + BD + ";user=" + usuario + ";password=" + Contrasena;

            try (Connection conn = DriverManager.getConnection(cn)) {

                PreparedStatement statement = conn.prepareStatement("Select nombre From despachos where despacho_parcial = 0 and despacho_completo = 0 and obra = ?");
                // The obra name is bound to the ? placeholder with setString, so it is sent as a
                // parameter rather than spliced into the SQL text.
                statement.setString(1, obra_seleccionada);

                final ResultSet resulset = statement.executeQuery();
                while (resulset.next()) {

                    //Despachos

                    str_despacho=resulset.getString("nombre");
                    array_despacho.add(str_despacho);

                }
                //Spinner
                ArrayAdapter<String> spinnerArrayAdapter;
                spinnerArrayAdapter = new ArrayAdapter<String>(this,android.R.layout.simple_spinner_item, array_despacho);
                spinnerArrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                Spinner spinner2 = findViewById(R.id.despacho);
                spinner2.setAdapter(spinnerArrayAdapter);
            }

        } catch (ClassNotFoundException e) {
            Toast.makeText(getApplicationContext(), e.getMessage(), Toast.LENGTH_SHORT).show();
        } catch (SQLException e) {
            Toast.makeText(getApplicationContext(), e.getMessage(), Toast.LENGTH_SHORT).show();
        }

    }

    /**
     * Resolves the chosen dispatch to codigo_despacho, then lists its pieces. despachar calls this
     * again after each update, so the list shrinks as pieces are marked.
     */
    public void cargar_lista_despacho(){
        Spinner mySpinner=findViewById(R.id.despacho);
        if (mySpinner.getSelectedItem() == null) return;
        despacho_seleccionado = mySpinner.getSelectedItem().toString();
        // Must run before the piece query, because that query binds codigo_despacho.
        buscar_codigo_despacho();
        /*Limpiar*/
        piezas.clear();
        // Clearing the list before the reload means a failed query leaves an empty view rather
        // than the previous dispatch's pieces.
        lista.setAdapter(null);
        try {
            Class.forName("net.sourceforge.jtds.jdbc.Driver");


            String cn = "jdbc:jtds:sqlserver://" + IP + ":" + puerto + ";databaseName=" + BD + ";user=" + usuario + ";password=" + Contrasena;

            try (Connection conn = DriverManager.getConnection(cn)) {

                // Only pieces with programar_despacho 1 and despacho 0 are listed; despachar sets
                // despacho to 1, so a marked piece drops out on the next reload.
                PreparedStatement statement = conn.prepareStatement("select pieza_mueble FROM muebles_piezas where programar_despacho = 1 and despacho = 0 and obra = ? and codigo_despacho = ?");
                statement.setString(1, obra_seleccionada);
                statement.setString(2, codigo_despacho);

                final ResultSet resulset = statement.executeQuery();
                while (resulset.next()) {

                    //Piezas

                    codigo=resulset.getString("pieza_mueble");
                    piezas.add(codigo);

                }
              lista.setAdapter(new ArrayAdapter<String>(this,android.R.layout.simple_list_item_1, piezas));
                // Enabled only after the query succeeds; a SQL error skips these lines and leaves
                // the controls as they were.
                btnDespachar.setEnabled(true);
                btnCerrar.setEnabled(true);
                edtCodigo.setEnabled(true);
            }


        } catch (ClassNotFoundException e) {
            Toast.makeText(getApplicationContext(), e.getMessage(), Toast.LENGTH_SHORT).show();
        } catch (SQLException e) {
            Toast.makeText(getApplicationContext(), e.getMessage(), Toast.LENGTH_SHORT).show();
        }

    }

    /**
     * Checks the entered code against the loaded dispatch by counting pieces that have that codigo
     * in this dispatch and obra, are in stock and programmed, and are not yet dispatched. Only a
     * count of exactly 1 leads to despachar; for example, an already dispatched piece gives 0 and
     * a code stored twice gives 2, and both cases play the error sound and clear the field.
     */
    public void consultar_lista_despacho() {
        codigo=edtCodigo.getText().toString();
        // Releases the previous error player before creating a new one, so repeated checks hold at
        // most one.
        if (mp2 != null) mp2.release();
        mp2=MediaPlayer.create(this,R.raw.incorrecto);
        try {
            Class.forName("net.sourceforge.jtds.jdbc.Driver");


            String cn = "jdbc:jtds:sqlserver://" + IP + ":" + puerto + ";databaseName=" + BD + ";user=" + usuario + ";password=" + Contrasena;

            try (Connection conn = DriverManager.getConnection(cn)) {

                PreparedStatement statement = conn.prepareStatement("SELECT count(pieza_mueble) as estado from muebles_piezas where despacho = 'false' and programar_despacho = 'true' and stock = 'true' and codigo_despacho = ? and codigo = ? and obra = ?");
                statement.setString(1, codigo_despacho);
                statement.setString(2, codigo);
                statement.setString(3, obra_seleccionada);

                final ResultSet resulset = statement.executeQuery();
                // A COUNT without GROUP BY yields exactly one row, so estado is set here whenever
                // the query runs.
                while (resulset.next()) {
                    estado=resulset.getString("estado");
                }
                    if (estado.equals("1")) {
                        Toast.makeText(getApplicationContext(), "Despachar", Toast.LENGTH_SHORT).show();
                        despachar();

                } else {
                        Toast.makeText(getApplicationContext(), "EL CODIGO INGRESADO NO CORRESPONDE AL DESPACHO O YA FUE DESPACHADO", Toast.LENGTH_SHORT).show();
                        mp2.start();
                        edtCodigo.setText("");
                    }
            }

        } catch (ClassNotFoundException e) {
            Toast.makeText(getApplicationContext(), e.getMessage(), Toast.LENGTH_SHORT).show();
        } catch (SQLException e) {
            Toast.makeText(getApplicationContext(), e.getMessage(), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Marks the checked piece as dispatched, with the server's current date and user PDA. It uses
     * codigo, codigo_despacho and obra_seleccionada as left by consultar_lista_despacho and
     * cargar_lista_despacho. The WHERE clause repeats the stock and programming filters of that
     * check.
     */
    public void despachar()
    {
        if (mp != null) mp.release();
        mp=MediaPlayer.create(this,R.raw.ingresado);
        try {
            Class.forName("net.sourceforge.jtds.jdbc.Driver");


            String cn = "jdbc:jtds:sqlserver://" + IP + ":" + puerto + ";databaseName=" + BD + ";user=" + usuario + ";password=" + Contrasena;

            try (Connection conn = DriverManager.getConnection(cn)) {

                PreparedStatement statement = conn.prepareStatement("update muebles_piezas set despacho=1,fecha_despacho=CONVERT(date, GETDATE()),usuario_despacho='PDA' where stock=1 and programar_despacho=1 and codigo_despacho = ? and obra = ? and codigo = ?");
                statement.setString(1, codigo_despacho);
                statement.setString(2, obra_seleccionada);
                statement.setString(3, codigo);

                statement.executeUpdate();
                // The success sound plays only after executeUpdate returns; a SQL error jumps to
                // the catch and leaves the list unchanged.
                mp.start();
                edtCodigo.requestFocus();
                // The reload refreshes the piece list and also resolves codigo_despacho again from
                // the dispatch spinner before the field is cleared.
                cargar_lista_despacho();
                edtCodigo.setText("");
            }

        } catch (ClassNotFoundException e) {
            Toast.makeText(getApplicationContext(), e.getMessage(), Toast.LENGTH_SHORT).show();
        } catch (SQLException e) {
            Toast.makeText(getApplicationContext(), e.getMessage(), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Looks up codigo_despacho by dispatch name and obra. If several rows match, the last row read
     * wins; if none match, the field keeps its earlier value.
     */
    public void buscar_codigo_despacho(){
        try {
            Class.forName("net.sourceforge.jtds.jdbc.Driver");


            String cn = "jdbc:jtds:sqlserver://" + IP + ":" + puerto + ";databaseName=" + BD + ";user=" + usuario + ";password=" + Contrasena;

            try (Connection conn = DriverManager.getConnection(cn)) {

                PreparedStatement statement = conn.prepareStatement("Select codigo_despacho from despachos where nombre = ? and obra = ?");
                statement.setString(1, despacho_seleccionado);
                statement.setString(2, obra_seleccionada);

                final ResultSet resulset = statement.executeQuery();
                while (resulset.next()) {
                    codigo_despacho=resulset.getString("codigo_despacho");

                }
            }

        } catch (ClassNotFoundException e) {
            Toast.makeText(getApplicationContext(), e.getMessage(), Toast.LENGTH_SHORT).show();
        } catch (SQLException e) {
            Toast.makeText(getApplicationContext(), e.getMessage(), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Counts every piece of the dispatch that is not yet dispatched, without the stock or
     * programming filters used when checking a code, and closes the dispatch from that count. For
     * example, 3 remaining pieces show "3 Pendientes de despacho" and then "Despacho Parcial" and
     * call cerrar_parcial; a count of 0 calls cerrar_completo.
     */
    public void consultar_estado_despacho(){
            try {
                Class.forName("net.sourceforge.jtds.jdbc.Driver");


                String cn = "jdbc:jtds:sqlserver://" + IP + ":" + puerto + ";databaseName=" + BD + ";user=" + usuario + ";password=" + Contrasena;

                try (Connection conn = DriverManager.getConnection(cn)) {

                    PreparedStatement statement = conn.prepareStatement("SELECT count(pieza_mueble) as estado from muebles_piezas where despacho = 'false' and codigo_despacho = ?");
                    statement.setString(1, codigo_despacho);

                    final ResultSet resulset = statement.executeQuery();
                    while (resulset.next()) {
                        estado = resulset.getString("estado");
                    }
                    Toast.makeText(getApplicationContext(),estado+" Pendientes de despacho",Toast.LENGTH_SHORT).show();
                    if (estado.equals("0")) {
                        Toast.makeText(getApplicationContext(),"Despacho Completo",Toast.LENGTH_SHORT).show();
                        cerrar_completo();
                    } else {
                        Toast.makeText(getApplicationContext(),"Despacho Parcial",Toast.LENGTH_SHORT).show();
                        cerrar_parcial();
                    }
                }
            } catch (ClassNotFoundException e) {
            Toast.makeText(getApplicationContext(), e.getMessage(), Toast.LENGTH_SHORT).show();
            } catch (SQLException e) {
                Toast.makeText(getApplicationContext(), e.getMessage(), Toast.LENGTH_SHORT).show();
            }



    }
    /**
     * Sets despacho_completo and the dispatch date for codigo_despacho, then finishes the
     * activity. finish runs after the try/catch, so the screen closes even when the update fails,
     * with only a toast to report it.
     */
    public void cerrar_completo()
    {
        try {
            Class.forName("net.sourceforge.jtds.jdbc.Driver");
            String cn = "jdbc:jtds:sqlserver://" + IP + ":" + puerto + ";databaseName=" + BD + ";user=" + usuario + ";password=" + Contrasena;

            try (Connection conn = DriverManager.getConnection(cn)) {

                PreparedStatement statement = conn.prepareStatement("update despachos set despacho_completo = 1,fecha_despacho=CONVERT(date, GETDATE()) where codigo_despacho = ?");
                codigo=edtCodigo.getText().toString();
                statement.setString(1, codigo_despacho);
                statement.executeUpdate();
            }

        } catch (ClassNotFoundException e) {
            Toast.makeText(getApplicationContext(), e.getMessage(), Toast.LENGTH_SHORT).show();
        } catch (SQLException e) {
            Toast.makeText(getApplicationContext(), e.getMessage(), Toast.LENGTH_SHORT).show();
        }
        finish();
    }

    /**
     * Works like cerrar_completo but sets despacho_parcial instead; a partially closed dispatch no
     * longer appears in cargar_despachos, whose query requires both flags to be 0.
     */
    public void cerrar_parcial()
    {
        try {
            Class.forName("net.sourceforge.jtds.jdbc.Driver");
            String cn = "jdbc:jtds:sqlserver://" + IP + ":" + puerto + ";databaseName=" + BD + ";user=" + usuario + ";password=" + Contrasena;

            try (Connection conn = DriverManager.getConnection(cn)) {

                PreparedStatement statement = conn.prepareStatement("update despachos set despacho_parcial = 1,fecha_despacho=CONVERT(date, GETDATE()) where codigo_despacho = ?");
                codigo=edtCodigo.getText().toString();
                statement.setString(1, codigo_despacho);
                statement.executeUpdate();
            }

        } catch (ClassNotFoundException e) {
            Toast.makeText(getApplicationContext(), e.getMessage(), Toast.LENGTH_SHORT).show();
        } catch (SQLException e) {
            Toast.makeText(getApplicationContext(), e.getMessage(), Toast.LENGTH_SHORT).show();
        }
        finish();
    }

}
