The old forge cellar. Pull the lever to open the store room, then empty its blocks.

Mind the walker that guards the way.
