The old mill's cellar. The miller hid his savings here long ago.

Climb the sacks to reach the gem, then take the door back up to the brook.
