/*
 * Shows the activity_comentario_despacho layout and nothing more; it keeps no state and runs no
 * queries.
 */
package valletro.despachomuebles;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

public class Comentario_despacho extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_comentario_despacho);

    }
}
