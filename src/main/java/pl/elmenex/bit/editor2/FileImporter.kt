/*
 * Copies user-picked content into the app's private samples folder so a stable file path can be
 * stored for a pad. The copy runs only when the Single is subscribed, on the caller's scheduler.
 */
package pl.elmenex.bit.editor2

import android.content.Context
import android.net.Uri
import io.reactivex.Single
import timber.log.Timber
import java.io.File
import java.time.LocalDateTime
import java.util.concurrent.Callable

class FileImporter(private val context: Context) {

    // Copies the content behind the uri into the app's samples folder and emits the new file's path.
    fun run(uri: Uri): Single<String> = Single.fromCallable(Callable {
        val resolver = context.contentResolver
        // The name is the current timestamp, so each import gets a new file, and it always ends in
        // ".wav".
        val name = LocalDateTime.now().toString() + ".wav"
        val fileDir = File(context.filesDir.toString() + "/samples").apply { mkdirs() }
        val newPath = File(fileDir, name)
        Timber.i("getting file form $uri to ${newPath.path}")
        // A null stream throws inside the callable, which reaches subscribers as a Single error.
        resolver.openInputStream(uri)?.use { input ->
            newPath.outputStream().use { output ->
                input.copyTo(output)
            }
        } ?: error("could not open $uri")
        newPath.path
    })

}
