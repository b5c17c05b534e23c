package gaia.ams.v5.api.statics;

/**
 * Outcome of an AMS request; a reply carries it by name.
 */
public enum Status {

	OK,
	UNKNOWN_ERROR,
	NOT_MASTER,
	NOT_SAFE_FOR_WRITE,
	DUPLICATE_ASSEET,
	BALANCE_NOT_ENOUGH,
	ASSET_DOES_NOT_EXIST;
}
