Willow Brook. Lio leaves the village behind and follows the brook east. Jump over the stream: its water is deep and cold.

A spider hangs from the willow branch; pass when it climbs. The door by the path leads down into the old mill's cellar.
