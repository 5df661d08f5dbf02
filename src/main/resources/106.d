Cinder Caves. The lava burns at a touch, so jump the pools cleanly.

A gate bars the tunnel: press down at the lever before it to raise the gate. Two doors lead to hidden rooms.
