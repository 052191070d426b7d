package com.pelbevex.mr3.dag

/**
 * Package-private: code outside com.pelbevex.mr3.dag cannot name or match this update.
 */
private[dag] case object TaskStateUpdateSuccess extends TaskStateUpdate
