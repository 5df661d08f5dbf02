Watchtower Pass. The Night Warden, who stole the light of the Eleven Places, waits beyond the old tower.

Climb the tower for a shield before the fight. The exit lies past the Warden's ground.
