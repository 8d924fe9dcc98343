/*
 * Shows the main menu and starts one activity per button: Despachos, Stock, MainActivity through
 * guias, and configuraciones from its button or from the hardware menu key. It keeps no state;
 * each tap builds a new Intent and starts the target on top of this screen.
 */
package valletro.despachomuebles;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

public class Home extends AppCompatActivity {
    Button btnDespachos,btnStock,btnGuias,btnConfiguracion;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_home);
        btnDespachos = findViewById(R.id.despachos);
        btnDespachos.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                despachos();
            }
        });
        btnStock = findViewById(R.id.stock);
        btnStock.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                stock();
            }
        });
        btnGuias= findViewById(R.id.Guias);
        btnGuias.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                guias();
            }
        });
        btnConfiguracion = findViewById(R.id.configuracion);
        btnConfiguracion.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same target as the menu key in onKeyUp, so both routes open the settings screen.
                Intent i = new Intent (Home.this,configuraciones.class);
                startActivity(i);
            }
        });
        btnDespachos.setEnabled(true);
    }
    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // Handled on key up, so each menu key press opens configuraciones once; returning true
        // stops the default menu handling, and other keys go on to the superclass.
        if(keyCode == KeyEvent.KEYCODE_MENU){
            Toast toast= Toast.makeText(getApplicationContext(), "Configuraciones", Toast.LENGTH_LONG);
            toast.show();
            Intent i = new Intent (Home.this,configuraciones.class);
            startActivity(i);
            return true;
        }
        return super.onKeyUp(keyCode, event);
    }

    public void despachos()
    {
        Intent i = new Intent (this,Despachos.class);
        startActivity(i);
    }
    public void guias()
    {
        // The guias button starts MainActivity, not a class named after guias.
        Intent i = new Intent (this,MainActivity.class);
        startActivity(i);
    }
    public void stock()
    {
        Intent i = new Intent (this,Stock.class);
        startActivity(i);
    }


}
