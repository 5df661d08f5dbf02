Windy Cliffs. There is no ground between the cliffs. Ride the floating platforms across and up.

Wait until a platform comes close before you jump. The lift carries you to the high cliff and a gem.
