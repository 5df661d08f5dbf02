Inside the hollow oak. Climb the shelves of wood to the top, then go down the far side for more coins.

The door takes you back to the forest.
