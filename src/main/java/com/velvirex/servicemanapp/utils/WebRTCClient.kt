/*
 * Owns one call's media: a lazily built PeerConnectionFactory, the local microphone and optional
 * front-camera tracks, and a single PeerConnection that relays through a TURN server read from
 * string resources. The order is startLocalStream first, so the tracks exist, then
 * initPeerConnection, which attaches them. After that comes createOffer on the calling side, or
 * setRemoteDescription on the answering side. Every description made here goes through
 * LocalDescription, which hands it to the listener for signalling before setting it locally. ICE
 * candidates reach the listener as they are found, and remote tracks arrive through the observer.
 * endCall releases everything in reverse order and can be called again safely.
 */
package com.velvirex.servicemanapp.utils

import android.content.Context
import android.util.Log
import com.velvirex.servicemanapp.R
import org.webrtc.AudioSource
import org.webrtc.AudioTrack
import org.webrtc.Camera2Enumerator
import org.webrtc.CameraVideoCapturer
import org.webrtc.DataChannel
import org.webrtc.DefaultVideoDecoderFactory
import org.webrtc.DefaultVideoEncoderFactory
import org.webrtc.EglBase
import org.webrtc.IceCandidate
import org.webrtc.MediaConstraints
import org.webrtc.MediaStream
import org.webrtc.PeerConnection
import org.webrtc.PeerConnectionFactory
import org.webrtc.RtpReceiver
import org.webrtc.SdpObserver
import org.webrtc.SessionDescription
import org.webrtc.SurfaceTextureHelper
import org.webrtc.VideoSource
import org.webrtc.VideoTrack

/** One call's media: the microphone and front camera, and the peer connection that negotiates through the socket. */
class WebRTCClient(private val context: Context, private val eglBase: EglBase, private val listener: WebRTCListener) {

    /**
     * Callbacks can come on WebRTC's own threads, not the main thread, so implementations must
     * switch threads themselves before touching views.
     */
    interface WebRTCListener {
        fun onLocalStreamReady(localTrack: VideoTrack)
        fun onRemoteAudioReady()
        fun onRemoteStreamReady(remoteTrack: VideoTrack)
        fun onIceCandidate(candidate: IceCandidate)
        fun onSdpGenerated(sdp: SessionDescription)
    }

    interface AudioLevelListener {
        fun onAudioLevelUpdated(level: Float)
    }

    /**
     * Records whether the lazy factory was ever built, so endCall does not build one only to
     * dispose it.
     */
    private var factoryCreated = false
    /**
     * initialize must run before the builder is used. Both codec factories share eglBase's
     * context, so hardware encoding and decoding use the same EGL context as the renderers.
     */
    private val factory: PeerConnectionFactory by lazy {
        factoryCreated = true
        PeerConnectionFactory.initialize(PeerConnectionFactory.InitializationOptions.builder(context.applicationContext).createInitializationOptions())
        PeerConnectionFactory.builder()
            .setVideoEncoderFactory(DefaultVideoEncoderFactory(eglBase.eglBaseContext, true, true))
            .setVideoDecoderFactory(DefaultVideoDecoderFactory(eglBase.eglBaseContext))
            .createPeerConnectionFactory()
    }
    private var peerConnection: PeerConnection? = null
    private var audioTrack: AudioTrack? = null
    private var videoTrack: VideoTrack? = null
    private var capturer: CameraVideoCapturer? = null
    // the sources and the capture texture behind the tracks, released with them
    private var audioSource: AudioSource? = null
    private var videoSource: VideoSource? = null
    private var textureHelper: SurfaceTextureHelper? = null
    private var audioLevelListener: AudioLevelListener? = null

    fun setAudioLevelListener(listener: AudioLevelListener?) {
        audioLevelListener = listener
    }

    /**
     * The audio track is created once, even for a video call. Repeat calls add nothing that
     * already exists.
     */
    fun startLocalStream(video: Boolean) {
        if (audioTrack == null) audioTrack = factory.createAudioTrack("audio0", factory.createAudioSource(MediaConstraints()).also { audioSource = it })
        if (!video || videoTrack != null) return
        val cameras = Camera2Enumerator(context)
        // The front camera is preferred, otherwise the first camera. With no camera at all, the
        // call carries audio only, and the listener gets no local video.
        val name = cameras.deviceNames.firstOrNull { cameras.isFrontFacing(it) } ?: cameras.deviceNames.firstOrNull() ?: return
        val source = factory.createVideoSource(false).also { videoSource = it }
        capturer = cameras.createCapturer(name, null).apply {
            // The helper's "CaptureThread" delivers the camera's frames as textures into the video
            // source's observer.
            initialize(SurfaceTextureHelper.create("CaptureThread", eglBase.eglBaseContext).also { textureHelper = it }, context, source.capturerObserver)
            // Asks for 1280×720 at 30 fps. The camera may choose the nearest format it supports.
            startCapture(1280, 720, 30)
        }
        // The listener gets the local track so it can show the preview.
        videoTrack = factory.createVideoTrack("video0", source).also { listener.onLocalStreamReady(it) }
    }

    /** A new peer connection with the local tracks (also for an ICE restart). */
    fun initPeerConnection(video: Boolean) {
        // Disposing the old connection drops its ICE and SDP state, while the tracks survive
        // because they belong to the factory and are added again below.
        peerConnection?.dispose()
        val turn = PeerConnection.IceServer.builder(context.getString(R.string.webrtc_turn_url))
            .setUsername(context.getString(R.string.webrtc_turn_username))
            .setPassword(context.getString(R.string.webrtc_turn_password))
            .createIceServer()
        // createPeerConnection can return null. peerConnection then stays null, and offers,
        // descriptions and candidates are quietly skipped.
        peerConnection = factory.createPeerConnection(PeerConnection.RTCConfiguration(listOf(turn)), observer)?.apply {
            // Both tracks share the stream id "stream0", so the far side sees them as one stream.
            audioTrack?.let { addTrack(it, listOf("stream0")) }
            // An audio call adds only the microphone track, even when a video track already
            // exists.
            if (video) videoTrack?.let { addTrack(it, listOf("stream0")) }
        }
    }

    fun createOffer() {
        // The offer goes through LocalDescription, so it is signalled to the partner before it is
        // applied locally.
        peerConnection?.createOffer(LocalDescription(), MediaConstraints())
    }

    /** Applies the partner's offer or answer; an offer is answered here. */
    fun setRemoteDescription(sdp: SessionDescription) {
        // Without a connection the description is dropped, so initPeerConnection has to run first.
        val pc = peerConnection ?: return
        // Delegating to LocalDescription keeps its logging for the failure callbacks, and only
        // onSetSuccess is replaced.
        pc.setRemoteDescription(object : SdpObserver by LocalDescription() {
            override fun onSetSuccess() {
                // The answer is created only after the offer has been applied. A remote answer
                // needs no further step.
                if (sdp.type == SessionDescription.Type.OFFER) pc.createAnswer(LocalDescription(), MediaConstraints())
            }
        }, sdp)
    }

    fun addIceCandidate(candidate: IceCandidate) {
        peerConnection?.addIceCandidate(candidate)
    }

    fun switchCamera(handler: CameraVideoCapturer.CameraSwitchHandler) {
        // With no capturer, the handler is told "No camera" instead of getting no reply.
        capturer?.switchCamera(handler) ?: handler.onCameraSwitchError("No camera")
    }

    fun setAudioEnabled(enabled: Boolean) {
        // Disabling a track keeps it attached, so unmuting needs no renegotiation.
        audioTrack?.setEnabled(enabled)
    }

    fun setVideoEnabled(enabled: Boolean) {
        videoTrack?.setEnabled(enabled)
    }

    /** Stops the camera, closes the connection and releases the media and the factory; safe to call more than once. */
    fun endCall() {
        // stopCapture waits for the camera thread and can be interrupted. The rest of the cleanup
        // still runs after that.
        try {
            capturer?.stopCapture()
        } catch (e: InterruptedException) {
            Log.w(TAG, "Camera stop interrupted", e)
        }
        // Each reference is set to null once it is disposed, so a second endCall does nothing.
        capturer?.dispose()
        capturer = null
        peerConnection?.dispose()
        peerConnection = null
        // Tracks are disposed before their sources, and the capture helper and factory last, once
        // nothing uses them.
        videoTrack?.dispose()
        videoTrack = null
        audioTrack?.dispose()
        audioTrack = null
        videoSource?.dispose()
        videoSource = null
        audioSource?.dispose()
        audioSource = null
        textureHelper?.dispose()
        textureHelper = null
        // Resetting the flag alone does not rebuild the lazy factory, which has already been
        // initialised.
        if (factoryCreated) factory.dispose()
        factoryCreated = false
    }

    /** Sends a description made here to the partner, then applies it locally. */
    private inner class LocalDescription : SdpObserver {
        /**
         * The description is signalled before it is set locally, and the same observer receives
         * the result of the set.
         */
        override fun onCreateSuccess(sdp: SessionDescription) {
            listener.onSdpGenerated(sdp)
            peerConnection?.setLocalDescription(this, sdp)
        }

        override fun onSetSuccess() {}
        /**
         * Failures are only logged, and no listener is told about them.
         */
        override fun onCreateFailure(error: String?) = Log.e(TAG, "SDP create failed: $error").let {}
        override fun onSetFailure(error: String?) = Log.e(TAG, "SDP set failed: $error").let {}
    }

    private val observer = object : PeerConnection.Observer {
        // Every local candidate goes to the listener, which sends it to the partner.
        override fun onIceCandidate(candidate: IceCandidate) = listener.onIceCandidate(candidate)

        // Tracks are told apart by their type: remote video arrives as its track, and remote audio
        // only as a notice that it is ready.
        override fun onAddTrack(receiver: RtpReceiver, streams: Array<out MediaStream>) {
            when (val track = receiver.track()) {
                is VideoTrack -> listener.onRemoteStreamReady(track)
                is AudioTrack -> listener.onRemoteAudioReady()
            }
        }

        override fun onSignalingChange(state: PeerConnection.SignalingState) {}
        override fun onIceConnectionChange(state: PeerConnection.IceConnectionState) = Log.d(TAG, "ICE: $state").let {}
        override fun onIceConnectionReceivingChange(receiving: Boolean) {}
        override fun onIceGatheringChange(state: PeerConnection.IceGatheringState) {}
        override fun onIceCandidatesRemoved(candidates: Array<out IceCandidate>) {}
        override fun onAddStream(stream: MediaStream) {}
        override fun onRemoveStream(stream: MediaStream) {}
        override fun onDataChannel(channel: DataChannel) {}
        // Renegotiation requests are ignored, so new offers come only from explicit createOffer
        // calls.
        override fun onRenegotiationNeeded() {}
    }

    private companion object {
        const val TAG = "WebRTCClient"
    }
}
