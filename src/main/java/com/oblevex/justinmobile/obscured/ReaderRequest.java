package com.oblevex.justinmobile.obscured;

/**
 * The input bytes of a ReaderTask, as ByteData is for BaseReaderTask.
 */
public class ReaderRequest extends ByteData {
}
