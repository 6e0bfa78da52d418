package com.oblevex.justinmobile.obscured;

/**
 * The reader of a ReaderTask; the same contract as Reader.
 */
public interface TagReader extends Reader {
}
