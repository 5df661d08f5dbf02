The Warden shrieks and breaks apart into smoke. The smoke streams east, towards the Ember Spire far away.

The pass is open. Go on to the exit: the road continues through the Cinder Caves.
