/*
 * Screen that builds a preguia (a batch of product lines) against a SQL Server database, using
 * connection settings read from the "MisPreferencias" shared preferences in onCreate.
 * ultima_preguia fetches the next preguia number and enables the lookup controls. cargar looks a
 * product up by code and shows its name and stock. agregar inserts a row combining the stored
 * preguia, the looked-up codigo and the typed quantity. borrar_todo clears the lookup. Each
 * database call opens its own jTDS connection on the UI thread, and the fields preguia and codigo
 * carry results from the lookups into agregar.
 */
package valletro.despachomuebles;

import android.app.AlertDialog;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.StrictMode;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Date;

public class MainActivity extends AppCompatActivity {


    /**
     * Result views; textView_preguia is bound in ultima_preguia, not in onCreate.
     */
    TextView textView_codigo, textView_nombre, textView_Existencia, textView_preguia;
    /**
     * codigo, nombre and Existencia hold the last product found by cargar; preguia holds the
     * number from ultima_preguia; cantidad is read from its field only when agregar runs.
     */
    String  codigo,  nombre,  cantidad,  preguia, codigo_buscar;
    String  Existencia;
    Button btnCargar, btnAgregar, btnPreguia, btnBorrar;
    Spinner spinner;
    EditText edtCodigo, edtCantidad;
    Date d;
    /**
     * Connection settings shared by every query, loaded once in onCreate, so later changes to the
     * preferences need a new activity instance to apply.
     */
    String IP,puerto, BD, usuario, Contrasena;
    Boolean Hab,Modo;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        d=new Date();

        // Each default is the field itself, still null at this point, so a missing key leaves the
        // field null and the URL would contain the text "null".
        SharedPreferences prefs = getSharedPreferences("MisPreferencias", MODE_PRIVATE);
        IP=prefs.getString("IP",IP);
        puerto=prefs.getString("puerto",puerto);
        BD=prefs.getString("BD",BD);
        usuario=prefs.getString("usuario",usuario);
        Contrasena=prefs.getString("Contrasena",Contrasena);



        edtCodigo= findViewById(R.id.codigo);
        edtCantidad= findViewById(R.id.cantidad);
        textView_codigo= findViewById(R.id.txtCodigo);
        textView_nombre= findViewById(R.id.txtNombre);
        textView_Existencia= findViewById(R.id.txtExistencia);


        // database access runs on the main thread
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        StrictMode.setThreadPolicy(policy);
        btnCargar=findViewById(R.id.button);
        btnCargar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                cargar();
            }
        });
        btnPreguia=findViewById(R.id.ultima_preguia);
        btnPreguia.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ultima_preguia();
            }
        });
        btnAgregar=findViewById(R.id.btnAgregar);
        btnAgregar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                agregar();
            }
        });
        btnBorrar=findViewById(R.id.button2);
        btnBorrar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                borrar_todo();
            }
        });
        // Puts the cursor in the product-code field so typing starts there.
        edtCodigo.setFocusableInTouchMode(true);
        edtCodigo.requestFocus();
    }


    /**
     * Reads the typed code, fetches the matching product row, shows code, name and stock, enables
     * btnAgregar and moves focus to the quantity field; the code field is emptied on every
     * outcome.
     */
    public void cargar(){

        codigo_buscar= edtCodigo.getText().toString();

        try {
            Class.forName("net.sourceforge.jtds.jdbc.Driver");
            // jTDS URL with user and password passed as semicolon-separated properties; the same
            // string is built in each database method.
            String cn="jdbc:jtds:sqlserver://"+IP+":"+puerto+";databaseName="+BD+";user="+usuario+";password="+Contrasena;
            // try-with-resources closes the connection on normal exit and when a SQLException is
            // thrown.
            try (Connection conn = DriverManager.getConnection(cn)) {
                PreparedStatement statement=conn.prepareStatement("select cod_prod,nombre,existencia from productos where cod_prod =?");
                statement.setString(1, codigo_buscar);
                ResultSet resulset = statement.executeQuery();
                // When no row matches, next() returns false and the following getString throws
                // SQLException, which ends in the toast and borrar_todo below.
                resulset.next();
                codigo = resulset.getString("cod_prod");
                textView_codigo.setText(codigo);
                nombre = resulset.getString("nombre");
                textView_nombre.setText(nombre);
                Existencia= resulset.getString("existencia");
                textView_Existencia.setText(Existencia);
                btnAgregar.setEnabled(true);
                resulset.close();
                edtCantidad.setFocusableInTouchMode(true);
                edtCantidad.requestFocus();
            }

        } catch (ClassNotFoundException e) {
            Toast.makeText(getApplicationContext(),e.getMessage(),Toast.LENGTH_SHORT).show();
        } catch (SQLException se){
            Toast.makeText(getApplicationContext(),se.getMessage(),Toast.LENGTH_SHORT).show();
            // Clearing here resets codigo to empty, so a later agregar cannot reuse the previously
            // found product after a failed lookup.
            borrar_todo();
        }
        edtCodigo.setText("");
    }

    /**
     * Inserts one preguias row of preguia, codigo and cantidad, bound by position, so the table's
     * column order must match; all three go as strings.
     */
    public void agregar(){

        try {
            Class.forName("net.sourceforge.jtds.jdbc.Driver");
            String cn="jdbc:jtds:sqlserver://"+IP+":"+puerto+";databaseName="+BD+";user="+usuario+";password="+Contrasena;
            try (Connection conn = DriverManager.getConnection(cn)) {
                PreparedStatement statement=conn.prepareStatement("insert into preguias values (?,?,?)");

                cantidad=edtCantidad.getText().toString();
                statement.setString(1, preguia);
                statement.setString(2, codigo);
                statement.setString(3, cantidad);
                  statement.executeUpdate();

                // On success the form is cleared and focus returns to the code field for the next
                // product.
                edtCodigo.setText("");
                edtCantidad.setText("");
                textView_codigo.setText("");
                textView_nombre.setText("");
                textView_Existencia.setText("");
                edtCodigo.setFocusableInTouchMode(true);
                edtCodigo.requestFocus();
            }

        } catch (ClassNotFoundException e) {
            Toast.makeText(getApplicationContext(),e.getMessage(),Toast.LENGTH_SHORT).show();
        } catch (SQLException e) {
            Toast.makeText(getApplicationContext(),e.getMessage(),Toast.LENGTH_SHORT).show();
        }

        // Runs after success and failure alike, so every insert needs a fresh cargar to re-enable
        // the button.
        btnAgregar.setEnabled(false);
    }

    /**
     * Computes the next preguia number on the server as MAX(preguia)+1, e.g. a highest value of 41
     * gives 42; on an empty table MAX is NULL, NULL+1 is NULL, and preguia becomes null.
     */
    public void ultima_preguia(){

        textView_preguia= findViewById(R.id.txtPreguia);

        try {
            Class.forName("net.sourceforge.jtds.jdbc.Driver");
            String cn="jdbc:jtds:sqlserver://"+IP+":"+puerto+";databaseName="+BD+";user="+usuario+";password="+Contrasena;
            try (Connection conn = DriverManager.getConnection(cn)) {
                Statement statement = conn.createStatement();
                ResultSet resulset = statement.executeQuery(  "select MAX(preguia)+1 AS preguia from preguias" );
                resulset.next();
                preguia = resulset.getString("preguia");
                textView_preguia.setText(preguia);

                btnCargar.setEnabled(true);
                btnBorrar.setEnabled(true);
                // The button disables itself after a successful fetch, so the number is taken once
                // and reused by every later agregar.
                btnPreguia.setEnabled(false);
                edtCodigo.setEnabled(true);
            }


        } catch (ClassNotFoundException e) {
            Toast.makeText(getApplicationContext(),e.getMessage(),Toast.LENGTH_SHORT).show();
        } catch (SQLException e) {
            Toast.makeText(getApplicationContext(),e.getMessage(),Toast.LENGTH_SHORT).show();
        }

    }


    /**
     * Clears the code field, the product display and the cached product fields and disables
     * adding; quantity and preguia are left as they are.
     */
    public void borrar_todo (){

        edtCodigo.setText("");
        textView_codigo.setText("");
        textView_nombre.setText("");
        textView_Existencia.setText("");
        codigo="";
        nombre="";
        Existencia="";
        btnAgregar.setEnabled(false);

    }


    /**
     * Builds a dialog from the dialog_signin layout whose sign-in button only shows a toast; the
     * caller must show the returned dialog.
     */
    public AlertDialog createLoginDialogo() {

        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        final LayoutInflater inflater = getLayoutInflater();
        View v =inflater.inflate(R.layout.dialog_signin, null);

        builder.setView(v);

        Button signin = v.findViewById(R.id.entrar_boton);
        signin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Toast.makeText(getApplicationContext(),"test ok",Toast.LENGTH_SHORT).show();
            }
        });

        return builder.create();
    }


}
