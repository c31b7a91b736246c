package io.fenteno.examples

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import io.fenteno.ext.Fenteno
import io.fenteno.ext.PLYRunningMode
import io.fenteno.models.PLYError

/** An app's activity that starts the Fenteno SDK the way an app does, in onCreate. */
class SdkExampleActivity : AppCompatActivity() {
    val errors = mutableListOf<PLYError>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        Fenteno {
            context(applicationContext)
            apiKey("example-api-key")
            userId("example-user")
            runningMode(PLYRunningMode.Full)
            onInitialized { errors += it }
        }
    }
}
