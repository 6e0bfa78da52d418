package com.oblevex.justinmobile.obscured;

/**
 * The reader of 004's ReaderTask; the same contract as Reader.
 */
public interface TagReader extends Reader {
}
