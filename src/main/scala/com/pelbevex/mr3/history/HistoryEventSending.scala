package com.pelbevex.mr3.history
