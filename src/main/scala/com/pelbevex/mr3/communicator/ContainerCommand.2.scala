package com.pelbevex.mr3.communicator

case object ContainerCommandKillWhenFinished extends ContainerCommand {
  /**
   * Neither kill command carries a payload, so its Writable encoding holds only the kind and None.
   */
  override def toEncodeWritable: ContainerCommand.EncodeWritable =
    new ContainerCommand.EncodeWritable(ContainerCommand.Kind.ContainerCommandKillWhenFinished, None)
}

case object ContainerCommandKill extends ContainerCommand {
  override def toEncodeWritable: ContainerCommand.EncodeWritable =
    new ContainerCommand.EncodeWritable(ContainerCommand.Kind.ContainerCommandKill, None)
}
