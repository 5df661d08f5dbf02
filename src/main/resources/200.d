The Night Warden! It stole the light of the Eleven Places, and it will not let you pass.

When it casts its ring of orbs, jump over them. Strike when it swoops low, or hit it with charged shots.
