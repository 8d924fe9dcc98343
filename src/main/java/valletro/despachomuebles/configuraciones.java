/*
 * Settings screen for the database connection values and two switches stored in "MisPreferencias",
 * the same file MainActivity and Stock read in their onCreate. btnCargar copies the stored values
 * into the fields and switches, and btnGuardar writes the fields back. Because the other screens
 * read the values only when created, a saved change applies only once they are created again, as
 * the closing toast tells the user.
 */
package valletro.despachomuebles;

import android.app.ProgressDialog;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.Switch;
import android.widget.Toast;

public class configuraciones extends AppCompatActivity {

    Button btnCargar, btnGuardar;
    Switch swHab,swModo;
    EditText edtIP,edtPuerto,edtBD,edtUsuario,edtContrasena;
    /**
     * Working copies of the settings between the form and the preferences file.
     */
    String IP,puerto, BD, usuario, Contrasena;
    Boolean Hab,Modo;
    ProgressDialog progressDialog;
    ProgressBar progressbar;
    int progressCount;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_configuraciones);

        btnCargar=findViewById(R.id.btnCargar);
        btnGuardar=findViewById(R.id.btnGuardar);
        swHab=findViewById(R.id.swHab);
        swModo=findViewById(R.id.swModo);
        progressDialog = new ProgressDialog(this);
        progressbar=findViewById(R.id.progressBar);
        edtIP=findViewById(R.id.edtIP);
        edtPuerto=findViewById(R.id.edtPuerto);
        edtBD=findViewById(R.id.edtBD);
        edtUsuario=findViewById(R.id.edtUsuario);
        edtContrasena=findViewById(R.id.edtContra);

        btnCargar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Show and dismiss happen inside the same click on the UI thread.
                progressDialog.setMessage("Cargando...");
                progressDialog.show();
                SharedPreferences prefs = getSharedPreferences("MisPreferencias", MODE_PRIVATE);
                // Missing keys fall back to the field's current value, which is null before any
                // save or earlier load.
                IP=prefs.getString("IP",IP);
                puerto=prefs.getString("puerto",puerto);
                BD=prefs.getString("BD",BD);
                usuario=prefs.getString("usuario",usuario);
                Contrasena=prefs.getString("Contrasena",Contrasena);
                // Both switches read as off when never saved.
                Hab=prefs.getBoolean("Habilitar",false);
                Modo=prefs.getBoolean("Modo",false);

                edtIP.setText(IP);
                edtPuerto.setText(puerto);
                edtBD.setText(BD);
                edtUsuario.setText(usuario);
                edtContrasena.setText(Contrasena);
                swHab.setChecked(Hab);
                swModo.setChecked(Modo);

                progressDialog.dismiss();
                // The bar only ever jumps to 100 as a finished marker; no intermediate progress is
                // set.
                progressCount=100;
                progressbar.setProgress(progressCount);

            }
        });

        btnGuardar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                progressDialog.setMessage("Cargando...");
                progressDialog.show();

                // Values are stored exactly as typed, with no validation, so the port stays a
                // string that is concatenated straight into the connection URL.
                IP=edtIP.getText().toString();
                puerto=edtPuerto.getText().toString();
                BD=edtBD.getText().toString();
                usuario=edtUsuario.getText().toString();
                Contrasena=edtContrasena.getText().toString();
                Hab=swHab.isChecked();
                swHab.setChecked(Hab);
                Modo=swModo.isChecked();
                swModo.setChecked(Modo);


                SharedPreferences prefs = getSharedPreferences("MisPreferencias", MODE_PRIVATE);
                SharedPreferences.Editor editor = prefs.edit();

                editor.putString("IP", IP);
                editor.putString("puerto", puerto);
                editor.putString("BD", BD);
                editor.putString("usuario", usuario);
                editor.putString("Contrasena", Contrasena);
                editor.putBoolean("Habilitar", Hab);
                editor.putBoolean("Modo", Modo);
                // commit writes synchronously, so the values are on disk before the dialog is
                // dismissed.
                editor.commit();

                progressDialog.dismiss();
                progressCount=100;
                progressbar.setProgress(progressCount);

                Toast.makeText(getApplicationContext(),"RECUERDE CERRAR Y VOLVER A ABRIR LA APLICACION PARA APLICAR LOS CAMBIOS",Toast.LENGTH_LONG).show();
            }
        });


    }
}
