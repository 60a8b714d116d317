/*
 * Accepts exactly one value per reset and passes it, with the current field and inline flag, to
 * the held writer.
 */
package com.mibevia.beep;

import com.google.firebase.encoders.EncodingException;

import java.io.IOException;

public class ProtoValueEncoderContext implements ValueContext {

    public final com.google.firebase.encoders.proto.b protoWriter;
    public boolean valueEncoded = false;
    public EncodedField field;
    public boolean inline = false;

    public ProtoValueEncoderContext(com.google.firebase.encoders.proto.b protoWriter) {
        this.protoWriter = protoWriter;
    }

    /**
     * A second add call before reset throws an EncodingException, so each context carries one
     * value.
     */
    public final void markValueWritten() {
        if (valueEncoded) {
            throw new EncodingException("Cannot encode a second value in the ValueEncoderContext");
        }
        valueEncoded = true;
    }

    /**
     * Must run before each value: it clears the written flag and sets the field and inline flag
     * used by the next add call.
     */
    public void reset(EncodedField field, boolean inline) {
        this.valueEncoded = false;
        this.field = field;
        this.inline = inline;
    }

    @Override
    public ValueContext addString(@BlockResult String value) throws IOException {
        markValueWritten();
        protoWriter.i(field, value, inline);
        return this;
    }

    @Override
    public ValueContext addBoolean(boolean value) throws IOException {
        markValueWritten();
        protoWriter.o(field, value, inline);
        return this;
    }
}
