/*
 * Exports tasks as a semicolon-separated CSV and hands the file to other apps through a share
 * chooser. Data goes from a one-shot Firestore read, into a cache file overwritten on each export,
 * then out as a FileProvider content URI with read access granted in the send intent.
 */
package com.example.workdiary

import android.content.Context
import android.content.Intent

import androidx.core.content.FileProvider

import com.google.firebase.firestore.FirebaseFirestore

import java.io.File

object ExportHelper {

    /**
     * Reads every task of the signed-in firm, writes them to a CSV in the cache directory and
     * opens a share chooser.
     */
    fun exportTasks(context: Context) {
        val db = FirebaseFirestore.getInstance()

        CompanyData.collection(db, "tasks")
            .get()
            .addOnSuccessListener { result ->

                val file = File(context.cacheDir, "workdiary_export.csv")

                // use closes the writer before the URI is built, so the shared file is fully
                // written; the header row is written even when no documents are returned.
                file.bufferedWriter().use { out ->
                    out.appendLine("Ukol;Pracovnik;Termin;Stav;Dokoncil;Priorita")

                    for (doc in result.documents) {
                        // Keeps the column separator and line breaks out of field values.
                        fun safe(field: String): String {
                            val v = doc.getString(field).orEmpty()
                            // For example "a;b\nc" becomes "a,b c"; a missing or non-string field
                            // gives an empty column.
                            return v.replace(";", ",").replace("\n", " ")
                        }

                        out.appendLine(
                            "${safe("text")};" +
                                    "${safe("worker")};" +
                                    "${safe("date")};" +
                                    "${safe("taskStatus")};" +
                                    "${safe("doneBy")};" +
                                    "${safe("priority")}"
                        )
                    }
                }

                // The authority must match a FileProvider declared for packageName + ".files",
                // otherwise getUriForFile throws.
                val uri = FileProvider.getUriForFile(
                    context,
                    context.packageName + ".files",
                    file
                )

                val intent = Intent(Intent.ACTION_SEND).apply {
                    type = "text/csv"
                    putExtra(Intent.EXTRA_STREAM, uri)
                    // Lets the receiving app read the content URI without any storage permission
                    // of its own.
                    addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                }

                context.startActivity(
                    Intent.createChooser(intent, "Exportovat historii")
                )
            }
    }
}
