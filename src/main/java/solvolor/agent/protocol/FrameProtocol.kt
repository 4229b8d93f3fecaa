package solvolor.agent.protocol

/**
 * Frame type identifiers (0x01-0x06) and the chunk size used for frame transfer.
 */
object FrameProtocol {
    /** Full frame (type 0x01) */
    const val FRAME_TYPE_FULL = 0x01

    /** Region-based frame update (type 0x02) */
    const val FRAME_TYPE_REGION = 0x02

    /** H.264 video frame (type 0x03) */
    const val FRAME_TYPE_H264 = 0x03

    /** Chunked transfer (type 0x04) */
    const val FRAME_TYPE_CHUNKED = 0x04

    /** Region-based frame update, checked variant (type 0x05) */
    const val FRAME_TYPE_REGION_CHK = 0x05

    /** H.264 video frame, checked variant (type 0x06) */
    const val FRAME_TYPE_H264_CHK = 0x06

    /** Chunk size: 16 KB */
    const val CHUNK_SIZE = 16 * 1024
}
