/*
 * Base of every reply, carrying a Status and a text message. Subclasses call super.writeFields and
 * super.readFields first, so their own fields start at index 3.
 */
package gaia.ams.v5.api.message;

import com.nhb.common.data.PuArray;

import gaia.ams.v5.api.statics.Status;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

/**
 * A reply: status at index 1 and message at index 2, then the fields of the subclass.
 */
@Getter
@Setter
@ToString
@NoArgsConstructor
@EqualsAndHashCode(callSuper = true)
public class AMSBaseMessageResponse extends AMSBaseMessage {

	private Status status;
	private String message;

	public AMSBaseMessageResponse(Status status) {
		this.status = status;
	}

	@Override
	protected void writeFields(PuArray out) {
		out.addFrom(this.status == null ? null : this.status.name());
		out.addFrom(this.message);
	}

	@Override
	protected void readFields(PuArray in) {
		String statusName = in.getString(1);
		// A null name stays null; a name matching no Status constant makes valueOf throw
		// IllegalArgumentException.
		this.status = statusName == null ? null : Status.valueOf(statusName);
		this.message = in.getString(2);
	}
}
