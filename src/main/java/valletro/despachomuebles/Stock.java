/*
 * Marks a furniture piece as in stock. buscar loads the row for the typed code from muebles_piezas
 * and shows its code, obra and piece. ingresar then updates that row's stock flag, timestamp and
 * user, and plays a confirmation sound. Connection settings come from shared preferences in
 * onCreate, and each call opens its own jTDS connection on the UI thread. The codigo field links
 * the two steps, and btnIngresar is enabled only by a successful buscar and disabled again by a
 * successful ingresar or a failed lookup.
 */
package valletro.despachomuebles;

import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.StrictMode;
import android.support.v7.app.AppCompatActivity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Date;

public class Stock extends AppCompatActivity {

    TextView textView_codigo, textView_obra, textView_mueble_pieza;
    Button btnIngresar, btnBuscar;
    EditText edtCodigo;
    Date d;
    String IP,puerto, BD, usuario, Contrasena;
    String codigo,obra,pieza_mueble;
    /**
     * Sound player, recreated on each ingresar and released before being replaced.
     */
    MediaPlayer mp;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_stock);
        d=new Date();

        // As in MainActivity, a missing key leaves the field null because the default is the
        // still-null field.
        SharedPreferences prefs = getSharedPreferences("MisPreferencias", MODE_PRIVATE);
        IP=prefs.getString("IP",IP);
        puerto=prefs.getString("puerto",puerto);
        BD=prefs.getString("BD",BD);
        usuario=prefs.getString("usuario",usuario);
        Contrasena=prefs.getString("Contrasena",Contrasena);


        // database access runs on the main thread
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        StrictMode.setThreadPolicy(policy);

        edtCodigo=findViewById(R.id.codigo);



        btnBuscar=findViewById(R.id.Buscar);
        btnBuscar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                buscar();
            }
        });

        edtCodigo.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View view, int keyCode, KeyEvent keyevent) {

                // Reacting only to ACTION_DOWN runs the search once per Enter press rather than
                // again on key up; returning true consumes the key.
                if ((keyevent.getAction() == KeyEvent.ACTION_DOWN) && (keyCode == KeyEvent.KEYCODE_ENTER)){

                    buscar();
                    return true;
                }
                return false;
            }
        });

        btnIngresar=findViewById(R.id.INGRESAR);
        btnIngresar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ingresar();

            }
        });


        // Stays disabled until buscar finds a row, so ingresar never runs with the views unbound.
        btnIngresar.setEnabled(false);

    }


    public void buscar(){

        codigo=edtCodigo.getText().toString();
        // The result views are bound here, not in onCreate, and ingresar relies on them being set,
        // which holds because its button is enabled only below.
        textView_codigo=findViewById(R.id.txtCodigo);
        textView_obra=findViewById(R.id.txtObra);
        textView_mueble_pieza=findViewById(R.id.txtMueble_pieza);
        // Cleared before the query so a failed search leaves no stale piece on screen.
        textView_obra.setText("");
        textView_mueble_pieza.setText("");
        textView_codigo.setText("");

        try {
            Class.forName("net.sourceforge.jtds.jdbc.Driver");
            String cn="jdbc:jtds:sqlserver://"+IP+":"+puerto+";databaseName="+BD+";user="+usuario+";password="+Contrasena;
            try (Connection conn = DriverManager.getConnection(cn)) {
                PreparedStatement statement=conn.prepareStatement("select codigo,obra,pieza_mueble from muebles_piezas where codigo =?");
                statement.setString(1, codigo);
                ResultSet resulset = statement.executeQuery();
                // With no matching row, getString throws SQLException, which shows a toast and
                // keeps ingresar disabled.
                resulset.next();
                codigo = resulset.getString("codigo");
                textView_codigo.setText(codigo);
                obra = resulset.getString("obra");
                textView_obra.setText(obra);
                pieza_mueble= resulset.getString("pieza_mueble");
                textView_mueble_pieza.setText(pieza_mueble);
                resulset.close();
                btnIngresar.setEnabled(true);
            }

        } catch (ClassNotFoundException e) {
            Toast.makeText(getApplicationContext(),e.getMessage(),Toast.LENGTH_SHORT).show();
        } catch (SQLException se){
            Toast.makeText(getApplicationContext(),se.getMessage(),Toast.LENGTH_SHORT).show();
            btnIngresar.setEnabled(false);
        }
        // The code field is emptied whatever the result, ready for the next entry.
        edtCodigo.setText("");
    }


    public void ingresar(){
         // Releasing the previous player frees its resources before a new one is created for this
         // call.
         if (mp != null) mp.release();
         mp = MediaPlayer.create(this, R.raw.ingresado);
        try {
            Class.forName("net.sourceforge.jtds.jdbc.Driver");
            String cn="jdbc:jtds:sqlserver://"+IP+":"+puerto+";databaseName="+BD+";user="+usuario+";password="+Contrasena;
            try (Connection conn = DriverManager.getConnection(cn)) {
                // Stores stock as the string 'true', the time from the database server's clock and
                // the fixed user 'PDA'; the affected-row count is not checked, so the sound and
                // toast follow any update that does not throw.
                PreparedStatement statement=conn.prepareStatement("update muebles_piezas set stock='true', fecha_stock = CURRENT_TIMESTAMP , usuario_stock ='PDA' where codigo=?");
                statement.setString(1, codigo);
                statement.executeUpdate();
                mp.start();
                Toast.makeText(getApplicationContext(),"Ingresado Correctamente",Toast.LENGTH_SHORT).show();
                textView_obra.setText("");
                textView_mueble_pieza.setText("");
                textView_codigo.setText("");
                edtCodigo.setText("");
                edtCodigo.setFocusableInTouchMode(true);
                edtCodigo.requestFocus();
                btnIngresar.setEnabled(false);
            }
        } catch (ClassNotFoundException e) {
            Toast.makeText(getApplicationContext(),e.getMessage(),Toast.LENGTH_SHORT).show();
        } catch (SQLException e) {
            Toast.makeText(getApplicationContext(),e.getMessage(),Toast.LENGTH_SHORT).show();
        }



    }
}
