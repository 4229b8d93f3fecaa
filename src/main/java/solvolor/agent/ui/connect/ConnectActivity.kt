/*
 * Runs the client side of a remote session. A code-and-password form opens a SignalingClient to
 * the relay, sends JOIN once the socket is connected, and switches to the remote screen when
 * JOINED arrives, recording the session in SessionHistory. Socket callbacks are moved onto the UI
 * thread and dropped unless they come from the client currently held in signaling, so a replaced
 * or cleared client cannot change the screen. The favourites and recent lists are two
 * SessionHistoryAdapter instances, refreshed together from SessionHistory after each change. A
 * file manager overlay lists local folders, starting at filesDir and going down on each folder
 * tap.
 */
package solvolor.agent.ui.connect

import android.app.Activity
import android.app.AlertDialog
import android.os.Bundle
import android.view.View
import android.widget.EditText
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import java.io.File

import solvolor.agent.R
import solvolor.agent.databinding.IncludeFileManagerBinding
import solvolor.agent.protocol.MsgType
import solvolor.agent.protocol.SignalMessage
import solvolor.agent.signaling.SignalingClient

/**
 * The start: a connect form over the favourite and recent sessions, the remote screen once joined,
 * and the file manager opened from it.
 */
class ConnectActivity : Activity() {

    /**
     * The store behind both lists. Each change made through it here is followed by refreshLists,
     * because the adapters only show what was last submitted.
     */
    private lateinit var history: SessionHistory
    private lateinit var etCode: EditText
    private lateinit var etPassword: EditText
    private lateinit var tvStatus: TextView
    private lateinit var connectForm: View
    private lateinit var remoteScreen: View
    private lateinit var remoteView: RemoteSurfaceView
    private lateinit var fileManager: IncludeFileManagerBinding
    private lateinit var favoritesAdapter: SessionHistoryAdapter
    private lateinit var historyAdapter: SessionHistoryAdapter
    /**
     * Only folder taps do anything. The tapped name is resolved against localDir, which
     * showLocalFolder sets before it fills this adapter, so a row resolves inside the folder it
     * was listed from.
     */
    private val localFiles = FileListAdapter { if (it.isDir) showLocalFolder(File(localDir, it.name)) }
    private var localDir: File? = null
    /**
     * The client whose callbacks may drive the screen. The callbacks built in connect compare
     * themselves against this field by identity, so setting it to null or to a new client silences
     * the old one.
     */
    private var signaling: SignalingClient? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_connect)
        history = SessionHistory(this)
        etCode = findViewById(R.id.etCode)
        etPassword = findViewById(R.id.etPassword)
        tvStatus = findViewById(R.id.tvStatus)
        connectForm = findViewById(R.id.connectForm)
        remoteScreen = findViewById(R.id.remoteScreen)
        remoteView = findViewById(R.id.remoteView)

        // Favourites mode: delete removes the code from favourites, and the star callback is a
        // no-op because that mode hides the star.
        favoritesAdapter = SessionHistoryAdapter(
            isFavoritesMode = true,
            onSelect = ::connectTo,
            onDelete = { history.removeFromFavorites(it); refreshLists() },
            onToggleStar = {},
            onRename = ::showRename,
        )
        // History mode: delete is a no-op, and the star toggles the favourite. isStarred lets each
        // row ask SessionHistory whether its code is already a favourite.
        historyAdapter = SessionHistoryAdapter(
            isFavoritesMode = false,
            onSelect = ::connectTo,
            onDelete = {},
            onToggleStar = { history.toggleFavorite(it); refreshLists() },
            onRename = ::showRename,
            isStarred = history::isFavorite,
        )
        findViewById<RecyclerView>(R.id.rvFavorites).adapter = favoritesAdapter
        findViewById<RecyclerView>(R.id.rvHistory).adapter = historyAdapter
        refreshLists()

        findViewById<View>(R.id.btnConnect).setOnClickListener { connect() }
        // runOnUiThread runs a callback at once when it is called on the UI thread, so only states
        // reported while disconnect() is running can still reach onState. After signaling is
        // cleared, any later callback from this client fails the identity check.
        findViewById<View>(R.id.btnDisconnect).setOnClickListener {
            signaling?.disconnect()
            signaling = null
        }
        findViewById<View>(R.id.btnFiles).setOnClickListener { openFileManager() }

        fileManager = IncludeFileManagerBinding.bind(findViewById(R.id.fileManagerOverlay))
        fileManager.fmLocalList.adapter = localFiles
        fileManager.fmRemoteList.adapter = FileListAdapter {}
        fileManager.btnCloseFileManager.setOnClickListener { fileManager.root.visibility = View.GONE }
    }

    override fun onDestroy() {
        // Stops the socket along with the activity. Clearing the field makes callbacks that are
        // already posted into no-ops.
        signaling?.disconnect()
        signaling = null
        super.onDestroy()
    }

    private fun refreshLists() {
        favoritesAdapter.submitList(history.getFavorites())
        historyAdapter.submitList(history.getHistory())
    }

    /**
     * Fills the form first because connect reads the code and password from the fields, not from
     * the entry.
     */
    private fun connectTo(entry: SessionEntry) {
        etCode.setText(entry.code)
        etPassword.setText(entry.password)
        connect()
    }

    /**
     * A code that is empty after trimming sets an error on the field and creates no client. The
     * password is sent untrimmed. Any previous client is disconnected before the new one is built.
     */
    private fun connect() {
        val code = etCode.text.toString().trim()
        if (code.isEmpty()) {
            etCode.error = getString(R.string.error_empty_code)
            return
        }
        val password = etPassword.text.toString()
        signaling?.disconnect()
        // Declared before it is assigned, so that the callbacks passed to the constructor can
        // refer to the very client they belong to.
        lateinit var client: SignalingClient
        // Callbacks come on the socket's thread; a replaced client's late ones are dropped.
        client = SignalingClient(
            getString(R.string.relay_url),
            { msg -> runOnUiThread { if (signaling === client) onSignal(msg, code, password) } },
        ) { state ->
            if (state == SignalingClient.State.CONNECTED) {
                // Sent on the socket's thread as soon as the socket reports CONNECTED, without
                // waiting for the UI thread. It carries the code and password captured when
                // connect ran.
                client.send(SignalMessage(MsgType.JOIN, session = code, password = password))
            }
            runOnUiThread { if (signaling === client) onState(state) }
        }
        // Assigned before connect() starts the socket, so the first posted callbacks find their
        // own client here.
        signaling = client
        client.connect()
    }

    private fun onState(state: SignalingClient.State) {
        when (state) {
            SignalingClient.State.CONNECTING -> tvStatus.setText(R.string.status_connecting)
            SignalingClient.State.CONNECTED -> tvStatus.setText(R.string.status_connected)
            // A plain close returns to the form but leaves signaling set, so a later Disconnect
            // tap still calls disconnect on this client.
            SignalingClient.State.DISCONNECTED -> closeRemote(R.string.status_closed)
            SignalingClient.State.FAILED -> {
                // The close that follows a failure would hide its message.
                signaling = null
                closeRemote(R.string.status_failed)
            }
        }
    }

    /**
     * code and password are the values captured in connect, not the current field contents, which
     * the user may have edited while waiting.
     */
    private fun onSignal(msg: SignalMessage, code: String, password: String) {
        when (msg.type) {
            MsgType.JOINED -> {
                tvStatus.text = getString(R.string.status_joined, msg.hostName)
                // Keeps a name given earlier by a rename. For example, re-joining 123456 that was
                // renamed "Office" records it as "Office" again. A code that is new gets an empty
                // name.
                val name = history.getHistory().find { it.code == code }?.name ?: ""
                history.add(SessionEntry(code, password, name))
                refreshLists()
                connectForm.visibility = View.GONE
                remoteScreen.visibility = View.VISIBLE
            }
            MsgType.JOIN_PENDING -> tvStatus.setText(R.string.status_pending)
            MsgType.JOIN_REJECTED -> tvStatus.setText(R.string.status_rejected)
            MsgType.ERROR -> tvStatus.text = getString(R.string.status_error, msg.error)
            // The agent is gone but the socket stays open; only the screen goes back to the form.
            MsgType.AGENT_LEFT -> closeRemote(R.string.status_agent_left)
        }
    }

    /**
     * Also clears the remote view and hides the file manager overlay, so the next join starts from
     * a blank picture with no overlay left open.
     */
    private fun closeRemote(status: Int) {
        tvStatus.setText(status)
        remoteView.reset()
        remoteScreen.visibility = View.GONE
        fileManager.root.visibility = View.GONE
        connectForm.visibility = View.VISIBLE
    }

    /**
     * The name is stored by code, so after OK both lists show it. Cancel changes nothing.
     */
    private fun showRename(entry: SessionEntry) {
        val input = EditText(this)
        input.setText(entry.name)
        AlertDialog.Builder(this)
            .setTitle(R.string.rename)
            .setView(input)
            .setPositiveButton(android.R.string.ok) { _, _ ->
                history.updateName(entry.code, input.text.toString())
                refreshLists()
            }
            .setNegativeButton(android.R.string.cancel, null)
            .show()
    }

    /**
     * Always opens at filesDir, even if a subfolder was shown the last time.
     */
    private fun openFileManager() {
        fileManager.root.visibility = View.VISIBLE
        showLocalFolder(filesDir)
    }

    private fun showLocalFolder(dir: File) {
        localDir = dir
        // File.listFiles returns null when the path cannot be listed as a directory. orEmpty turns
        // that case into an empty list, which shows the empty marker. Names sort by plain string
        // order, so "a.txt" comes before "sub".
        val items = dir.listFiles().orEmpty().sortedBy { it.name }
            .map { FileItem(it.name, it.length(), it.isDirectory) }
        fileManager.fmLocalPath.text = dir.path
        fileManager.fmLocalEmpty.visibility = if (items.isEmpty()) View.VISIBLE else View.GONE
        localFiles.updateItems(items)
    }
}
