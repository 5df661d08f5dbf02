Walk with left and right (4 and 6), jump with up (2).

Tap fire (5) to swing at monsters, blocks and cracked walls. With shield, hold fire to charge a shot and let go to fire it.

Press down (8) at a door, a lever or the sage to use it.

Collect coins and gems, take hearts to heal, touch checkpoints to save your place, and reach the exit of each level.

A soft key during play saves the game and returns to the menu.
