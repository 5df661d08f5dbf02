The hollow beech. A platform drifts over the drop: ride it and jump for the coins above it.

A gem waits on the far side.
