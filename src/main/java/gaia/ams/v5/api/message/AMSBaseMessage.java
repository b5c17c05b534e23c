package gaia.ams.v5.api.message;

import com.nhb.common.data.PuArray;

import lombok.EqualsAndHashCode;

/**
 * Base of every AMS message. On the wire a message is a PuArray: its type name at index 0, then the
 * fields that writeFields appends, which readFields reads back at the same indexes.
 */
@EqualsAndHashCode
public abstract class AMSBaseMessage {

	protected abstract void writeFields(PuArray out);

	protected abstract void readFields(PuArray in);
}
