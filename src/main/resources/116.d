A vault deep in the cinder rock. Jump the lava pools to reach the gem on the ledge.

The door leads back to the caves.
