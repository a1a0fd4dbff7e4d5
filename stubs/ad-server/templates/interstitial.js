// Template the stand-in ad server sends for interstitials: the ad's image fills the screen,
// a tap on it opens the ad and the Close button dismisses it.
function render(response) {
  var ad = response.ads[0];
  document.body.style.cssText = 'margin:0;height:100vh;display:flex;align-items:center;justify-content:center';
  var image = document.createElement('img');
  image.src = ad.image_file_url || ad.image_url;
  image.style.cssText = 'max-width:100%;max-height:100%';
  image.onclick = function () { tapfortap.tap(0); };
  document.body.appendChild(image);
  var close = document.createElement('button');
  close.textContent = 'Close';
  close.style.cssText = 'position:fixed;top:8px;right:8px;padding:8px 16px;background:#fff;color:#000';
  close.onclick = function () { tapfortap.close(); };
  document.body.appendChild(close);
}
