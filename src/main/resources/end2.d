The Night Warden falls, and its shadow fades for good. From the top of the Ember Spire the light spreads back over all the Eleven Places.

The brook sings again, the forest glows and the village lamps burn bright. Lio's journey is over. Thank you for playing!
