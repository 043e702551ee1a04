// Scripts of the attendee, sponsor and Twitter pages.

// Fills the div with a Twitter user's latest tweets, from the Twitter search.
function user_twitter_feed(divId, count, user) {
	var div = document.getElementById(divId);
	var req = new XMLHttpRequest();
	req.onreadystatechange = function () {
		if (req.readyState != 4 || req.status != 200) {
			return;
		}
		var results = JSON.parse(req.responseText).results;
		for (var i = 0; i < results.length; i++) {
			var tweet = document.createElement('div');
			tweet.className = 'tweet';
			tweet.appendChild(document.createTextNode(results[i].text));
			div.appendChild(tweet);
		}
	};
	req.open('GET', 'http://search.twitter.com/search.json?rpp=' + count
			+ '&q=' + encodeURIComponent('from:' + user), true);
	req.send(null);
}

// Shows or hides a sponsor's list of reps.
function hide_show_reps() {
	var reps = document.getElementById('reps');
	reps.style.display = reps.style.display == 'none' ? 'block' : 'none';
}

// A click on a tweet loads "tweet:<guid>", which opens the app's actions for it.
function tweet_clicks() {
	var tweets = document.getElementsByClassName('tweet');
	for (var i = 0; i < tweets.length; i++) {
		tweets[i].onclick = function () {
			window.location = 'tweet:' + this.getAttribute('guid');
		};
	}
}
